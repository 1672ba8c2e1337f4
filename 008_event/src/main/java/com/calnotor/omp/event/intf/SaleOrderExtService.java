/*
 * Declares a service interface with no methods, so it carries only its type.
 */
package com.calnotor.omp.event.intf;

public interface SaleOrderExtService {
}
