/*
 * Tests ModuleController's action dispatch and error reporting by running controller subclasses in
 * an embedded Jetty server reached through an in-memory connector. All tests share one server,
 * started before the first test and stopped after the last. Requests pick an action with the
 * command parameter, and a servlet mapped to *.jsp echoes the forward path and request attributes,
 * so each response shows which view was rendered and with what data.
 */
package com.ralrito.web;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.junit.Assert.assertThat;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ModuleControllerTest {
    /**
     * Shared by every test; set in start and read by get.
     */
    static Server server;
    static LocalConnector connector;

    public static class Ctl extends ModuleController {
        /**
         * Private, yet the test expects command=Show to reach it.
         */
        private String actionShow(HttpServletRequest req, HttpServletResponse resp) {
            req.setAttribute("who", req.getParameter("who"));
            return "show";
        }
        /**
         * Returns null after writing the body itself; the test expects that text in the response,
         * with no forward.
         */
        String actionWrite(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.getWriter().print("written by action");
            return null;
        }
        /**
         * Throws NumberFormatException for a non-numeric n, which exercises the
         * exception-in-action page.
         */
        String actionBoom(HttpServletRequest req, HttpServletResponse resp) {
            Integer.parseInt(req.getParameter("n"));
            return "show";
        }
    }

    // 使用错误页面；继承来的action不算已定义
    public static class ErrCtl extends Ctl {
        @Override
        protected String getErrorViewName() {
            return "err";
        }
    }

    // 代替jsp：输出转发到的路径和request属性
    public static class Page extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.getWriter().print(req.getServletPath() + " who=" + req.getAttribute("who") + " title=" + req.getAttribute("msg_title") + " text=" + req.getAttribute("msg_text"));
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        server = new Server();
        connector = new LocalConnector(server);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(Ctl.class, "/c");
        context.addServlet(ErrCtl.class, "/e");
        // Forwards to /WEB-INF/pages/NAME.jsp end here, and with an extension mapping
        // getServletPath returns that whole path.
        context.addServlet(Page.class, "*.jsp");
        server.setHandler(context);
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static String get(String uri) throws Exception {
        // Returns the raw response, including the status line and headers.
        return connector.getResponse("GET " + uri + " HTTP/1.0\r\n\r\n");
    }

    @Test
    public void dispatchesCommandToAction() throws Exception {
        assertThat(get("/c?command=Show&who=Ann"), containsString("/WEB-INF/pages/show.jsp who=Ann"));
        // Content-Length 13 is the length of command=Write (7 + 1 + 5 characters).
        String post = connector.getResponse("POST /c HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: 13\r\n\r\ncommand=Write");
        assertThat(post, containsString("written by action"));
    }

    @Test
    public void reportsBadRequestsAsMessagePage() throws Exception {
        String missing = get("/c");
        // Errors are expected as a normal 200 page, not as an error status.
        assertThat(missing, startsWith("HTTP/1.1 200"));
        assertThat(missing, containsString("<p>Invalid URL: Action not specified"));
        String unknown = get("/c?command=%3Cb%3E");
        // %3Cb%3E decodes to <b>, and the message must show it escaped.
        assertThat(unknown, containsString("<p>Undefined action: &lt;b&gt;.<br>java.lang.NoSuchMethodException"));
        assertThat(unknown, not(containsString("<b>")));
        String thrown = get("/c?command=Boom&n=%3Ci%3E");
        assertThat(thrown, containsString("<title>Exception in action</title>"));
        // Double quotes in the exception message must come out as &quot;.
        assertThat(thrown, containsString("<p>java.lang.NumberFormatException: For input string: &quot;&lt;i&gt;&quot;"));
    }

    @Test
    public void reportsThroughErrorView() throws Exception {
        // who=null shows the action never ran; the title and text reach the error view as
        // msg_title and msg_text.
        assertThat(get("/e?command=Show"), containsString("/WEB-INF/pages/err.jsp who=null title=Error text=Undefined action: Show.<br>"));
    }

    @Test(expected = IllegalStateException.class)
    public void showErrorPageNeedsErrorView() throws Exception {
        // Ctl keeps the default error view, so showErrorPage is expected to throw
        // IllegalStateException.
        new Ctl().showErrorPage(null, null);
    }
}
