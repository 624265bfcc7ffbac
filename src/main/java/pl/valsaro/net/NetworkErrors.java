package pl.valsaro.net;

/**
 * Use this class to get access to error codes
 */
public final class NetworkErrors {
	
	public static final int OK =  0;
	public static final int CONNECTION_ERROR = -1;
	public static final int UNKNOWN = -10000;
	public static final int WRONG_RESPONSE = -2;
	public static final int WRONG_REQUEST = -3;
	public static final int INVALID_CREDENTIALS = 1;
	public static final int APP_PERMISSION_ERROR = 2;
	public static final int OBJECT_PERMISSION_ERROR = 3;
	
	/**
	 * If this method returns true app should logout user as the crucial credentials 
	 * changled, or lack of objects has been returned
	 * @param code error code
	 */
	public static boolean errorRequiresLogout(int code)
	{
		// Of the negative codes only WRONG_RESPONSE forces logout. OK, CONNECTION_ERROR,
		// WRONG_REQUEST and UNKNOWN all return false.
		return   code == INVALID_CREDENTIALS ||
				 code == WRONG_RESPONSE ||
				 code == APP_PERMISSION_ERROR ||
				 code == OBJECT_PERMISSION_ERROR;
	}
			
	
	private NetworkErrors(){}

}
