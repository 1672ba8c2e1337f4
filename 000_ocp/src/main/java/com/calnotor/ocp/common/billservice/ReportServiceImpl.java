package com.calnotor.ocp.common.billservice;

import com.calnotor.ocp.common.component.BasicComponent;

/** Base of the report components: storage, logger and parameter checks of BasicComponent. */
public class ReportServiceImpl extends BasicComponent implements ReportService {
}
