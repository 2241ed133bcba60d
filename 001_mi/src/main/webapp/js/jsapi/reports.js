/* JavaScript API: reports shown in an element of the embedding page. */
(function (w, d) {
	var api = w.yellowfin = w.yellowfin || {};
	var r = api.reports = api.reports || {};
	r.requests = r.requests || {};
	function show(reqId, html) {
		var o = r.requests[reqId];
		var el = o ? api.element(o.element) : null;
		if (el) { el.innerHTML = html; }
		return el;
	}
	function fail(err, fallback) {
		var reqId = err && err.reqId;
		if (reqId && r.requests[reqId]) {
			var o = r.requests[reqId];
			show(reqId, '<div class="yfReportError">' + api.escape(api.errorText(err)) + '</div>');
			if (o.error) { o.error(err); }
		} else if (fallback) {
			fallback(err);
		} else {
			api.apiError(err);
		}
	}
	function load(reqId) {
		var o = r.requests[reqId];
		var p = { api: 'reports', cmd: 'loadReport', reqId: reqId, reportId: o.reportId, bookmarkUUID: o.bookmarkUUID,
			snapshotUUID: o.snapshotUUID, dashUUID: o.dashUUID, display: o.display, width: o.width, height: o.height,
			username: o.username, password: o.password, token: o.token };
		o.username = o.password = o.token = null;
		api.addFilters(p, o.filters);
		api.loadCss({ api: 'reports', cmd: 'css', reportId: o.reportId });
		api.loadScript(p);
	}
	// options: element, reportUUID | reportId | wsName, bookmarkUUID, snapshotUUID, dashUUID,
	// display (table|chart), width, height, filters {key: value}, username/password or token,
	// showTitle, loaded(obj), error(err), filtersLoaded(filters)
	r.loadReport = function (options) {
		var o = options || {};
		var reqId = o.reqId || api.newReqId('r');
		o.reqId = reqId;
		r.requests[reqId] = o;
		api.loadCss({ api: 'reports', cmd: 'commonCss' });
		if (o.reportId) {
			load(reqId);
		} else {
			api.loadScript({ api: 'reports', cmd: 'loadReportId', reqId: reqId, reportUUID: o.reportUUID, wsName: o.wsName });
		}
		return reqId;
	};
	r.reportIdLoaded = function (reqId, wsName, reportId) {
		var o = r.requests[reqId];
		if (!o) { return; }
		if (reportId === null || reportId === undefined) {
			fail({ reqId: reqId, description: 'Report not found' });
			return;
		}
		o.reportId = reportId;
		load(reqId);
	};
	r.reportLoaded = function (obj) {
		var o = r.requests[obj.reqId];
		if (!o) { return; }
		if (obj.reportId) { o.reportId = obj.reportId; }
		var html = '';
		if (o.showTitle !== false && obj.reportTitle) { html += '<div class="yfReportTitle">' + api.escape(obj.reportTitle) + '</div>'; }
		if (obj.runerror && obj.runerror !== 'RUN_NOERROR') { html += '<div class="yfReportError">' + api.escape(obj.runerror) + '</div>'; }
		html += (obj.filterhtml || '') + (obj.timeselhtml || '') + (obj.sectionhtml || '') + (obj.html || '')
			+ (obj.pagehtml || '') + (obj.serieshtml || '') + (obj.exporthtml || '');
		show(obj.reqId, '<div class="yfReport">' + html + '</div>');
		if (o.loaded) { o.loaded(obj); }
	};
	r.reportLoadError = function (err) { fail(err); };
	r.showLogonForm = function (info) {
		var reqId = info && info.reqId;
		var pending = [];
		if (reqId && r.requests[reqId]) {
			pending.push(reqId);
		} else {
			for (var k in r.requests) { if (r.requests.hasOwnProperty(k)) { pending.push(k); } }
		}
		if (pending.length === 0) { return; }
		var o = r.requests[pending[0]];
		api.logonForm(api.element(o.element), null, function (u, p) {
			for (var i = 0; i < pending.length; i++) {
				var q = r.requests[pending[i]];
				q.username = u;
				q.password = p;
				if (info && info.reportId && pending[i] === reqId) { q.reportId = info.reportId; }
				if (q.reportId) { load(pending[i]); } else { r.loadReport(q); }
			}
		});
	};
	r.reload = function (reqId) { load(reqId); };
	// Runs a report command (sort, drill, page, ...) and reloads the report.
	r.reportCmd = function (reqId, command) {
		var o = r.requests[reqId];
		api.loadScript({ api: 'reports', cmd: 'cmd', reqId: reqId, reportId: o ? o.reportId : null, reportCmd: command });
	};
	r.reportCmdFinished = function (obj) {
		var o = r.requests[obj.reqId];
		if (!o) { return; }
		if (obj.displayReportId) { o.reportId = obj.displayReportId; }
		load(obj.reqId);
	};
	r.reportCmdError = function (err) { fail(err); };
	// fmt: xls, xlsx, pdf, doc, csv or txt
	r.exportReport = function (reqId, fmt) {
		var o = r.requests[reqId];
		if (o) { o.fmt = fmt; }
		api.loadScript({ api: 'reports', cmd: fmt, reqId: reqId, reportId: o ? o.reportId : null });
	};
	r.exportReady = function (reqId) {
		var o = r.requests[reqId];
		w.location.href = api.url({ api: 'reports', cmd: 'download', reqId: reqId, reportId: o ? o.reportId : null, fmt: o ? o.fmt : null });
	};
	r.exportFailed = function (err) { fail(err); };
	r.loadReportFilters = function (reqId) {
		var o = r.requests[reqId];
		api.loadScript({ api: 'reports', cmd: 'loadreportfilters', reqId: reqId, reportId: o ? o.reportId : null });
	};
	r.reportFiltersLoaded = function (reqId, filters) {
		var o = r.requests[reqId];
		if (o && o.filtersLoaded) { o.filtersLoaded(filters); }
	};
	// filters: {key: value}; without it the filter fields shown in the report's element are sent.
	r.setFilters = function (reqId, filters) {
		var o = r.requests[reqId];
		var p = { api: 'reports', cmd: 'setfilters', reqId: reqId, reportId: o ? o.reportId : null };
		if (filters) { api.addFilters(p, filters); } else if (o) { api.collectFilters(api.element(o.element), p); }
		api.loadScript(p);
	};
	r.setFiltersFinished = function (obj) {
		if (r.requests[obj.reqId]) { load(obj.reqId); }
	};
	r.setFiltersError = function (err) { fail(err); };
	r.seriesSelFinished = function (obj) {
		if (obj && r.requests[obj.reqId]) { load(obj.reqId); }
	};
	// A predefined value was picked in a filter list: the filter counts as changed.
	r.predefChange = function (select) {
		if (select) { select.setAttribute('data-changed', 'true'); }
	};
})(window, document);
