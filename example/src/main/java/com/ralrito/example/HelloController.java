/*
 * Module controller with one Greet action that stores the request's name parameter as a request
 * attribute and returns the view name hello.
 */
package com.ralrito.example;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ralrito.web.ModuleController;

// 示例controller：/hello?command=Greet&name=Ann 调用actionGreet，转发到hello.jsp
public class HelloController extends ModuleController {
    private String actionGreet(HttpServletRequest req, HttpServletResponse resp) {
        req.setAttribute("name", req.getParameter("name"));
        return "hello";
    }
}
