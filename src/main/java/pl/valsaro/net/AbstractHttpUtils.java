/*
 * Base for request executors: subclasses send a typed JSON request and cancel work. The shared
 * checksum hashes guid, user id and password hash, concatenated with no separator, through
 * MD5.get.
 */
package pl.valsaro.net;

import pl.valsaro.utils.MD5;

public abstract class AbstractHttpUtils {
	
	public String getChecksum(String guid, String userId, String passwordHash) {
		
		return MD5.get(guid + userId + passwordHash);
	}

	public abstract <T extends JSONDeserializable> JSONResponse<T> executeRequest(JSONRequest<T> request, Class<T> responseClass) throws ResponseException;

	public abstract void cancel();
}
