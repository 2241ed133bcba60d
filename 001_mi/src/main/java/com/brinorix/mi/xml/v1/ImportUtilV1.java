package com.brinorix.mi.xml.v1;

import com.brinorix.mi.process.V1ImportProcess;
import com.brinorix.mi.util.ImportUtil;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;

import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Holds the state of one version 1 import: the objects read from the import file and the
 * per-object options chosen before import. Sources, views and reports refer to each other by the
 * ids they had when exported; an option of the form "IMP" plus an index points at the entry of
 * this import that supplies the object.
 */
public class ImportUtilV1 extends ImportUtil implements Serializable {

	private static final Logger log = Logger.getLogger(ImportUtilV1.class);

	@Override
	public final int getImportVersion() {
		return 1;
	}

	/**
	 * Adds an object read from the import file.
	 */
	public void addImportObject(Object importObject) {
		importObjects.add(importObject);
	}

	/**
	 * Sets the default options of every import object: nothing skipped, everything added, and
	 * for data sources the connection settings as they were exported.
	 */
	@Override
	public void initialiseOptions() {

		for (int i = 0; i < importObjects.size(); i++) {
			Object obj = importObjects.get(i);

			setOption(i, "SKIP", "false");
			setOption(i, "OPTION", "ADD");

			if (obj instanceof SourceExportBeanV1) {
				ReportViewSourceBeanV1 rvsb = ((SourceExportBeanV1) obj).getRvsb();
				if (rvsb == null) {
					continue;
				}
				if ("JDBC".equals(rvsb.getConnectionMethodCode())) {
					setOption(i, "YF_DRIVER_SELECTION", rvsb.getConnectionDriver());
				}
				setOption(i, "URL", rvsb.getDatabaseURL());
				if ("XMLAOLAP".equals(rvsb.getConnectionMethodCode())) {
					setOption(i, "DATASOURCE", rvsb.getConnectionDriver());
					setOption(i, "CATALOG", rvsb.getDatabasePath());
				}
				setOption(i, "USERNAME", rvsb.getUserName());
				// The password is kept as exported, under PASSWORDENC.
				setOption(i, "PASSWORDENC", rvsb.getPassword());
			} else if (obj instanceof DashboardTabExportBeanV1) {
				DashboardTabExportBeanV1 dxb = (DashboardTabExportBeanV1) obj;
				for (int ridx = 0; ridx < dxb.getEntities().size(); ridx++) {
					setSubOption(i, "ENTITY", ridx, "SKIP", "false");
				}
			}
		}
	}

	/**
	 * Sets the default source and view of the import object at index i when none has been chosen:
	 * the entry of this import that holds the source or view with the exported id.
	 */
	@Override
	public void initialiseOptions(int i) {

		Object obj = getImportObject(i);
		if ("true".equals(getOption(i, "SKIP"))) {
			return;
		}

		Integer sourceId = null;
		Integer viewId = null;
		if (obj instanceof ReportExportBeanV1) {
			ReportHeaderBeanV1 rhb = ((ReportExportBeanV1) obj).getRhb();
			if (rhb != null) {
				sourceId = rhb.getSourceId();
				viewId = rhb.getViewId();
			}
		} else if (obj instanceof ViewExportBeanV1) {
			ReportViewBeanV1 rvb = ((ViewExportBeanV1) obj).getReportView();
			if (rvb != null) {
				sourceId = rvb.getSourceId();
			}
		} else {
			return;
		}

		if (sourceId != null && getOption(i, "SOURCE") == null) {
			int idx = findImportedSource(sourceId);
			if (idx >= 0) {
				log.debug("Default source for entry " + i + " is import entry " + idx);
				setOption(i, "SOURCE", "IMP" + idx);
			}
		}
		if (viewId != null && getOption(i, "VIEW") == null) {
			int idx = findImportedView(viewId);
			if (idx >= 0) {
				log.debug("Default view for entry " + i + " is import entry " + idx);
				setOption(i, "VIEW", "IMP" + idx);
			}
		}
	}

	@Override
	public void validateImport(DBAction dba, Map<String, Object> map) throws ActionErrorsException {
		V1ImportProcess.validateImport(this, map);
	}

	/**
	 * Returns the index of the import entry holding the source with the given exported id, or -1.
	 */
	private int findImportedSource(Integer sourceId) {
		for (int n = 0; n < importObjects.size(); n++) {
			Object obj = importObjects.get(n);
			if (obj instanceof SourceExportBeanV1) {
				ReportViewSourceBeanV1 rvsb = ((SourceExportBeanV1) obj).getRvsb();
				if (rvsb != null && sourceId.equals(rvsb.getSourceId())) {
					return n;
				}
			}
		}
		return -1;
	}

	/**
	 * Returns the index of the import entry holding the view with the given exported id, or -1.
	 */
	private int findImportedView(Integer viewId) {
		for (int n = 0; n < importObjects.size(); n++) {
			Object obj = importObjects.get(n);
			if (obj instanceof ViewExportBeanV1) {
				ReportViewBeanV1 rvb = ((ViewExportBeanV1) obj).getReportView();
				if (rvb != null && viewId.equals(rvb.getViewId())) {
					return n;
				}
			}
		}
		return -1;
	}
}
