// Stand-in for lite-http (com.litesuits.http), which no registry serves: only what this app calls.
package com.litesuits.http.request.param;

import java.io.Serializable;

/**
 * Marks a model whose fields are sent as request parameters or read from a response body.
 */
public interface HttpParamModel extends Serializable {
}
