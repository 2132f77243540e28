/*
 * Declares the single step that converts raw response text into the callback's result.
 */
package api;

import app.net.ApiException;

/**
 * Turns a response text into the value given to onSuccess; an ApiException becomes onError.
 */
public interface ResultParser {
    Object parse(boolean sync, String result) throws ApiException;
}
