/*
 * Empty interface: it extends no other interface and declares no methods.
 */
package com.calnotor.omp.work.service;

public interface ShowDimServer  {

}
