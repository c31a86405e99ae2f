package com.adventnet.sym.server.dcapi.executor;

import com.adventnet.sym.server.dcapi.util.DCAPIException;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

/**
 * One module of the server API. DCAPIUtil.getModuleExecutor builds the module's class, named in
 * conf/DCAPIModuleExecutors.properties, through its public constructor taking the operation name;
 * APIServlet then hands it the URL of the request and runs the operation on the request body and
 * the tokens of the request path.
 */
public abstract class DCAPIModuleExecutor {

    protected String operationName;
    protected String requestURL;

    public DCAPIModuleExecutor(String operationName) {
        this.operationName = operationName;
    }

    public void setRequestURL(String requestURL) {
        this.requestURL = requestURL;
    }

    public abstract Object performOperation(HttpServletRequest request, Object data, ArrayList<String> operationTokenList) throws DCAPIException, Exception;
}
