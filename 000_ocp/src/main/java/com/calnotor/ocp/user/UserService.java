package com.calnotor.ocp.user;

/** The remote user service interface (an HTTP invoker proxy is built on it; no method is called). */
public interface UserService {
}
