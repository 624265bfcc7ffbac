/*
 * Value with a name and an icon address. The name alone decides order, equality and hash, so the
 * three agree and a Category works as a key in sorted and hashed collections.
 */
package pl.valsaro.model;

/**
 * A section of the vehicle list (a top-level group). Categories are ordered and compared by name
 * only; the no-arg constructor and setters are there for flexjson.
 */
public class Category implements Comparable<Category> {

	private String name;
	private String iconUrl;

	public Category() {}

	public Category(String name, String iconUrl) {
		this.name = name;
		this.iconUrl = iconUrl;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	@Override
	public int compareTo(Category another) {
		return name.compareTo(another.name);
	}

	@Override
	public int hashCode() {
		// A null name hashes to 0, matching equals, which treats two null names as equal.
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		Category other = (Category) obj;
		// Two categories with the same name and different icons are equal, so a set keeps only the
		// first one added.
		return name == null ? other.name == null : name.equals(other.name);
	}
}
