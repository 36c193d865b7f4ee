/*
 * Callback that receives a servlet request, its response and a Throwable, and returns a boolean
 * result.
 */
package de.zenbenex.web.filter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ErrorHandler {
    boolean handle(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Throwable throwable);
}
