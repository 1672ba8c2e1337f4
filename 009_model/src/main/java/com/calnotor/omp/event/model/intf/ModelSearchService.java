/*
 * An interface with no members, so it supplies only a type name.
 */
package com.calnotor.omp.event.model.intf;

public interface ModelSearchService {

}
