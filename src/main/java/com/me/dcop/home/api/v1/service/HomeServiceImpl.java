/*
 * Empty implementation of HomeService, adding no members of its own.
 */
package com.me.dcop.home.api.v1.service;

import com.me.dcop.home.factory.HomeService;

public class HomeServiceImpl implements HomeService {
}
