/*
 * Maps a server column name to a display label; implementations choose the wording.
 */
package pl.valsaro.tools;

/**
 * Turns a server column name into a label for the user.
 */
public interface ColumnNameTranslator {

	String getHumanReadableName(String name);
}
