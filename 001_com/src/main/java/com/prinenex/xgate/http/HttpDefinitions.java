package com.prinenex.xgate.http;

/** Interface providing HTTP definitions and standard constants.
 */
public interface HttpDefinitions {
	/** The prefix of HTTP version (like HTTP/1.0 or HTTP/1.1)*/
	public static final String HTTP_VERSION_PREFIX = "HTTP/";
	/** The HTTP version sent in request and status lines.*/
	public static final String HTTP_VERSION = "HTTP/1.0";
	/** The new line sequence*/
	public static final String HTTP_NEWLINE = "\r\n";

	// HTTP Methods
	// =============

	/** The OPTIONS method */
	public static final String HTTP_OPTIONS_METHOD = "OPTIONS";
	/** The GET method refers to HTTP Status 200 */
	public static final String HTTP_GET_METHOD = "GET";
	/** The HEAD method refers to HTTP Status 200 */
	public static final String HTTP_HEAD_METHOD = "HEAD";
	/** The POST method refers to HTTP Status 200 */
	public static final String HTTP_POST_METHOD = "POST";
	/** The PUT method refers to HTTP Status 201*/
	public static final String HTTP_PUT_METHOD = "PUT";
	/** The DELETE method refers to HTTP Status 200 */
	public static final String HTTP_DELETE_METHOD = "DELETE";
	/** The TRACE method is used to invoke a remote application layer loop function of the request message.*/
	public static final String HTTP_TRACE_METHOD = "TRACE";
	/** The CONNECT method is used for HTTPS (SSL)*/
	public static final String HTTP_CONNECT_METHOD = "CONNECT";

	// HTTP status codes
	// ==================

	/** Continue requesting (code 100) */
	public static final int CONTINUE_STATUS_CODE = 100;
	/** Protocol type is switched (code 101) */
	public static final int SWITCHING_PROTOCOLS_STATUS_CODE = 101;
	/** Everything went smoothly (code 200) */
	public static final int OK_STATUS_CODE = 200;
	/** Created something - Used for POST and PUT Method. (code 201)*/
	public static final int CREATED_STATUS_CODE = 201;
	/** Accepted - Will be processed later. (code 202)*/
	public static final int ACCEPTED_STATUS_CODE = 202;
	/** Information does not match original (code 203) */
	public static final int NON_AUTHORITATIVE_INFORMATION_STATUS_CODE = 203;
	/** No content in Response. (code 204) */
	public static final int NO_CONTENT_STATUS_CODE = 204;
	/** Reset and resend form. (code 205) */
	public static final int RESET_CONTENT_STATUS_CODE = 205;
	/** A part of the resource is requested and has been provided. (code 206) */
	public static final int PARTIAL_CONTENT_STATUS_CODE = 206;
	/** There are several resources available. (code 300) */
	public static final int MULTIPLE_CHOICES_STATUS_CODE = 300;
	/** The resource is now at another location. (code 301) */
	public static final int MOVED_PERMANENTLY_STATUS_CODE = 301;
	/** The resource can be found under another URI. (code 302) */
	public static final int FOUND_STATUS_CODE = 302;
	/** The response to the request can be found under another URI. (code 303) */
	public static final int SEE_OTHER_STATUS_CODE = 303;
	/** The response to the request has not been modified. (code 304) */
	public static final int NOT_MODIFIED_STATUS_CODE = 304;
	/** The resource is only accessible through a given proxy. (code 305) */
	public static final int USE_PROXY_STATUS_CODE = 305;
	/** The resource can be found under another URI temporarily. (code 307) */
	public static final int TEMPORARY_REDIRECT_STATUS_CODE = 307;
	/** Unable to process due to a client error (e.g. malformed syntax) (code 400) */
	public static final int BAD_REQUEST_STATUS_CODE = 400;
	/** Unable to process due to a lack of Authorization. (code 401) */
	public static final int UNAUTHORIZED_STATUS_CODE = 401;
	/** Unable to process due to lack of Payment. (code 402) */
	public static final int PAYMENT_REQUIRED_STATUS_CODE = 402;
	/** The request was forbidden by the server. (code 403) */
	public static final int FORBIDDEN_STATUS_CODE = 403;
	/** The request was not found. (code 404) */
	public static final int NOT_FOUND_STATUS_CODE = 404;
	/** The given method is not allowed though. (code 405) */
	public static final int METHOD_NOT_ALLOWED_STATUS_CODE = 405;
	/** A response cannot be generated which is acceptable according to the Accept headers. (code 406) */
	public static final int NOT_ACCEPTABLE_STATUS_CODE = 406;
	/** The request needs proxy authentication. (code 407) */
	public static final int PROXY_AUTHENTICATION_REQUIRED_STATUS_CODE = 407;
	/** The request timed out. (code 408) */
	public static final int REQUEST_TIMEOUT_STATUS_CODE = 408;
	/** The request could not be completed because it caused a conflict (e.g. another request to the same resource is still running). (code 409) */
	public static final int CONFLICT_STATUS_CODE = 409;
	/** The requested resource is not there anymore, but it has been there before. (code 410) */
	public static final int GONE_STATUS_CODE = 410;
	/** The request did not contain a content length. (code 411) */
	public static final int LENGTH_REQUIRED_STATUS_CODE = 411;
	/** A precondition for the request failed. (code 412) */
	public static final int PRECONDITION_FAILED_STATUS_CODE = 412;
	/** The server cannot process the request, because the entity in the request is too large. (code 413) */
	public static final int REQUEST_ENTITY_TOO_LARGE_STATUS_CODE = 413;
	/** The server refuses to accept the given URI. (code 414) */
	public static final int REQUEST_URI_TOO_LONG_STATUS_CODE = 414;
	/** The media-type is not supported by the server. (code 415) */
	public static final int UNSUPPORTED_MEDIA_TYPE_STATUS_CODE = 415;
	/** The server cannot meet this requested range. (code 416) */
	public static final int REQUESTED_RANGE_NOT_SATISFIABLE_STATUS_CODE = 416;
	/** The server cannot meet this request, given by the Expect header. (code 417) */
	public static final int EXPECTATION_FAILED_STATUS_CODE = 417;
	/** An internal server error occured while processing the request. (code 500) */
	public static final int INTERNAL_SERVER_ERROR_STATUS_CODE = 500;
	/** Functionality that is required to fulfill the request was not supported by the server. (code 501) */
	public static final int NOT_IMPLEMENTED_STATUS_CODE = 501;
	/** The server received an invalid or malformed response from an upstream server. (code 502) */
	public static final int BAD_GATEWAY_STATUS_CODE = 502;
	/** The service is temporarily overloaded. */
	public static final int SERVICE_UNAVAILABLE_STATUS_CODE = 503;
	/** The request failed because it took too long to execute. */
	public static final int GATEWAY_TIMEOUT_STATUS_CODE = 504;
	/** The server does not support the requested HTTP version. */
	public static final int HTTP_VERSION_NOT_SUPPORTED_STATUS_CODE = 505;
	
}
