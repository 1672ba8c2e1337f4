package com.calnotor.ocp.common.billservice;

/** Marker of the report components; the reports declare their own operations. */
public interface ReportService {
}
