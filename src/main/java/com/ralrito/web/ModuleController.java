/*
 * Dispatches each GET or POST request to an action method of the concrete subclass chosen by the
 * "command" parameter: value X selects a method named "actionX" taking the request and response,
 * looked up by reflection. A non-null String returned by the action becomes a JSP path under
 * /WEB-INF/pages/ and the request is forwarded there. A null return means the action wrote the
 * response itself. A missing command, an unknown action and thrown exceptions all go to
 * showErrorPage, which either forwards to the error JSP named by getErrorViewName or writes a
 * small HTML page directly.
 */
package com.ralrito.web;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// 基于命令模式的controller：请求参数"command"的值XXX对应处理方法"actionXXX"
// 命名示例为：actionCreate(),actionUpdateDone()等
public abstract class ModuleController extends HttpServlet {
    public static final String METHOD_COMMAND_PREFIX = "action";
    public static final String REQ_COMMAND_PREFIX = "command";
    public static final String VIEW_FILE_EXT = ".jsp";
    public static final String VIEW_FILE_DIR = "/WEB-INF/pages/";

    /**
     * Parameter types for the lookup: an action is found only if it takes exactly
     * (HttpServletRequest, HttpServletResponse). loadClass runs while this class initializes.
     */
    private static final Class[] SERVICE_PARAMS = {
        loadClass("javax.servlet.http.HttpServletRequest"), loadClass("javax.servlet.http.HttpServletResponse") };

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)throws IOException, ServletException {
        doGetOrPost(req, resp);
    }
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)throws IOException, ServletException {
        doGetOrPost(req, resp);
    }

    private void doGetOrPost(HttpServletRequest req, HttpServletResponse resp)throws IOException, ServletException {
        // 请求参数command的值拼接在"action"之后即为处理方法名
        String actionName = req.getParameter(REQ_COMMAND_PREFIX);
        if (actionName == null) {
            showErrorPage(req, resp, "Error", "Invalid URL: Action not specified");
            return;
        }
        try {
            // getDeclaredMethod searches only the runtime class's own methods, not inherited ones.
            // For example, command=UpdateDone looks up actionUpdateDone(req, resp).
            Method actionFunc = getClass().getDeclaredMethod(new StringBuffer().append(METHOD_COMMAND_PREFIX).append(actionName).toString(), SERVICE_PARAMS);
            actionFunc.setAccessible(true); // allow private/hidden actions
            // An action returning a non-String value fails the cast with ClassCastException, which
            // the generic handler below catches.
            String viewName = (String) actionFunc.invoke(this, req, resp);
            if (viewName != null) { // action返回null就是自行处理
                // For example, view "list" is forwarded to /WEB-INF/pages/list.jsp.
                req.getRequestDispatcher(getViewFile(viewName)).forward(req, resp);
            }
        } catch (NoSuchMethodException ex) {
            showErrorPage(req, resp, "Error", new StringBuffer().append("Undefined action: ").append(escapeHtml(actionName)).append(".<br>").append(escapeHtml(ex.toString())).toString());
        } catch (InvocationTargetException ex) {
            // Unwraps the reflection wrapper so the page shows the exception thrown by the action
            // itself.
            showErrorPage(req, resp, "Exception in action", escapeHtml(ex.getTargetException().toString()));
        } catch (Exception ex) { // 比如IllegalAccessException, ServletException
            showErrorPage(req, resp, "Exception", escapeHtml(ex.toString()));
        }
    }
    // override to add error page functionality 
    protected String getErrorViewName() {
        // Returning null selects the plain message page in showErrorPage.
        return null;
    }

    // 处理异常 ，分为使用错误页面或是纯错误消息页面 
    protected void showErrorPage(HttpServletRequest req, HttpServletResponse resp, String title,String message) throws IOException, ServletException {
        // 如果没有设置错误页面，直接文本输出消息页到浏览器
        if (getErrorViewName() == null) {
            showMessagePage(resp, title, message);
        } else {
            // 使用错误页面，通过request属性传递标题和消息
            req.setAttribute("msg_title", title);
            req.setAttribute("msg_text", message);
            // The attributes are set before forwarding so the error JSP can read msg_title and
            // msg_text.
            showErrorPage(req, resp);
        }
    }

    // 使用jsp输出错误页面
    protected void showErrorPage(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        // Guards subclasses that call this overload directly without naming an error view.
        if (getErrorViewName() == null)
            throw new IllegalStateException("must override getErrorViewName() before calling showErrorPage(req, resp)");
        req.getRequestDispatcher(getViewFile(getErrorViewName())).forward(req, resp);
    }

    protected void showMessagePage(HttpServletResponse response, String title, String message) throws IOException {
        response.setContentType("text/html; charset=utf-8");
        // Writes through getOutputStream, so this fails if getWriter was already used on this
        // response.
        PrintWriter out = new PrintWriter(response.getOutputStream());
        out.println("<html>");
        out.println(new StringBuffer().append("<head><title>").append(title).append("</title>").toString());
        out.println(new StringBuffer().append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=").append(response.getCharacterEncoding()).append("\"></head>").toString());
        out.println("<body>");
        out.println(new StringBuffer().append("<p>").append(message).toString());
        out.println("<p><a href = javascript:history.go(-1)>return</a>");
        out.println("</body></html>");
        // Closing flushes the buffered PrintWriter; without it the page could be lost.
        out.close();
    }

    private String getViewFile(String viewName) {
        return new StringBuffer().append(VIEW_FILE_DIR).append(viewName).append(VIEW_FILE_EXT).toString();
    }

    // 转义请求中带入的文本，避免原样输出到HTML页面
    private static String escapeHtml(String text) {
        // "&" is replaced first so the entities added by the later replacements are not escaped a
        // second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Turns the checked exception into an Error, keeping it as the cause, so the method
            // can be used in a static initializer.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

}
