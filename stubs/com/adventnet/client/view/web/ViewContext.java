// Stand-in for the maker's view framework: the state of one view while a request renders it.
package com.adventnet.client.view.web;

import com.adventnet.client.components.table.TableViewState;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ViewContext {

    /** The render type of a view shown on a screen (the view servlet's); exports have others, the API 8. */
    public static final int RENDER_SCREEN = 4;

    private final String uniqueId;
    private final HttpServletRequest request;
    private ViewConfigModel model;
    private Object viewModel;
    private int renderType;
    private boolean fetching;
    private Object viewState;
    private final Map<String, Object> transientState = new HashMap<>();
    private final Map<String, Object> localState = new HashMap<>();

    ViewContext(String uniqueId, ViewConfigModel model, HttpServletRequest request) {
        this.uniqueId = uniqueId;
        this.model = model;
        this.request = request;
    }

    /** The context of the named view for this request; null when no definition names the view. */
    public static ViewContext getViewContext(Object viewName, HttpServletRequest request) {
        try {
            return getViewContextChecked(viewName, request);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static ViewContext getViewContextChecked(Object viewName, HttpServletRequest request) throws Exception {
        String name = String.valueOf(viewName);
        ViewConfigModel model = WebViewAPI.getConfigModel(name, false);
        if (model == null) {
            return null;
        }
        return new ViewContext(name, model.forRequest(), request);
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    /** The id that names this view on a page; the view's name here. */
    public String getReferenceId() {
        return uniqueId;
    }

    public ViewConfigModel getModel() {
        return model;
    }

    public void setModel(ViewConfigModel model) {
        this.model = model;
    }

    /** The fetched model; fetched through the view's controller on first use. */
    public Object getViewModel() {
        if (viewModel == null && model != null && !fetching) {
            fetching = true;
            try {
                model.getController().updateViewModel(this);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException("View " + uniqueId + " could not be fetched", e);
            } finally {
                fetching = false;
            }
        }
        return viewModel;
    }

    public void setViewModel(Object viewModel) {
        this.viewModel = viewModel;
    }

    /** The view's paging and search state, read from the request unless one was set on the model. */
    public Object getViewState() {
        if (model != null && model.getState() != null) {
            return model.getState();
        }
        if (viewState == null) {
            viewState = TableViewState.fromRequest(request);
        }
        return viewState;
    }

    /** State parameters last for the session: a value set on one request is read on the next. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> stateMap() {
        HttpSession session = request == null ? null : request.getSession(false);
        if (session == null) {
            return localState;
        }
        String key = "VIEW_STATE_" + uniqueId;
        Map<String, Object> map = (Map<String, Object>) session.getAttribute(key);
        if (map == null) {
            map = new HashMap<>();
            session.setAttribute(key, map);
        }
        return map;
    }

    public Object getStateParameter(String name) {
        return stateMap().get(name);
    }

    /** State parameters are kept as text, as a URL would carry them; null removes one. */
    public void setStateParameter(String name, Object value) {
        if (value == null) {
            stateMap().remove(name);
        } else {
            stateMap().put(name, String.valueOf(value));
        }
    }

    /** The state parameter, else the request parameter of that name. */
    public Object getStateOrURLStateParameter(String name) {
        Object value = getStateParameter(name);
        if (value == null && request != null) {
            value = request.getParameter(name);
        }
        return value;
    }

    /** Sets the state parameter; the flag of the original (also in the URL) has no use here. */
    public void setStateOrURLStateParam(String name, Object value, boolean inURL) {
        setStateParameter(name, value);
    }

    public Object getTransientState(String name) {
        return transientState.get(name);
    }

    public void setTransientState(String name, Object value) {
        transientState.put(name, value);
    }

    public int getRenderType() {
        return renderType;
    }

    public void setRenderType(int renderType) {
        this.renderType = renderType;
    }

    /** The view's name, as the controllers read it (viewCtx.toString().equals("customerList")). */
    @Override
    public String toString() {
        return uniqueId;
    }
}
