/*
 * Plugs into ACRA as a ReportSender and hands each crash report to Utils.reportError with false.
 */
package ru.draralix.common;

import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

public class AcraReportSender implements ReportSender {
	@Override
	public void send(CrashReportData report) throws ReportSenderException {
		Utils.reportError(report, false);
	}
}
