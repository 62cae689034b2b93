/*
 * Stand-in for the outside framework's base action: it dispatches a request to the action's public
 * method named by the path info and builds the redirect URLs of the pages.
 */
package com.kingdee.bos.qing.common.framework.web;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractQingAction extends HttpServlet{

	protected abstract String getAppID();

	/**
	 * A request to <servlet path>/NAME calls the public method NAME(HttpServletRequest,
	 * HttpServletResponse); a NAME with no such method answers 404.
	 */
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String pathInfo = req.getPathInfo();
		Method method;
		try {
			method = getClass().getMethod(pathInfo == null ? "" : pathInfo.substring(1),
					HttpServletRequest.class, HttpServletResponse.class);
		} catch (NoSuchMethodException e) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		try {
			method.invoke(this, req, resp);
		} catch (ReflectiveOperationException e) {
			throw new ServletException(e);
		}
	}

	/**
	 * The redirect goes to <context path>/<page>?title=<title>, then each appended parameter in
	 * order; a null value is left off.
	 */
	protected ISafetyURL createSafetyURL(HttpServletRequest req, String title, String page) {
		final StringBuilder url = new StringBuilder(req.getContextPath()).append('/').append(page)
				.append("?title=").append(encode(title));
		return new ISafetyURL() {
			public void appendParamToUrl(String name, String value) {
				if(value != null){
					url.append('&').append(encode(name)).append('=').append(encode(value));
				}
			}

			public void sendRedirect(HttpServletResponse resp) throws IOException {
				resp.sendRedirect(url.toString());
			}
		};
	}

	private static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public interface ISafetyURL {
		void appendParamToUrl(String name, String value);

		void sendRedirect(HttpServletResponse resp) throws IOException;
	}
}
