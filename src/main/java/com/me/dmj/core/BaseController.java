package com.me.dmj.core;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Base of the framework's JAX-RS controllers: JSON in and out unless a subclass names its own type.
 */
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class BaseController {
}
