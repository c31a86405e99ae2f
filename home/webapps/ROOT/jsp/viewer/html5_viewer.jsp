<%-- The remote viewer page; the viewer itself runs on the agent's side. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html><head><title>Remote viewer</title></head>
<body data-viewer="html5_viewer" data-os="<%= org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(request.getParameter("osName")) %>"></body></html>
