package com.facebook;

/**
 * Facebook Graph stand-in: the method of a Graph request.
 */
public enum HttpMethod {
    GET, POST, DELETE
}
