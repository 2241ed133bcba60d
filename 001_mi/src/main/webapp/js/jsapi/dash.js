/* JavaScript API: dashboards shown in an element of the embedding page. */
(function (w, d) {
	var api = w.yellowfin = w.yellowfin || {};
	var dash = api.dash = api.dash || {};
	dash.requests = dash.requests || {};
	dash.byUUID = dash.byUUID || {};
	function request(dashUUID) {
		return dash.byUUID[dashUUID];
	}
	function fail(err) {
		var o = err && err.reqId ? dash.requests[err.reqId] : null;
		if (o) {
			var el = api.element(o.element);
			if (el) { el.innerHTML = '<div class="yfDashError">' + api.escape(api.errorText(err)) + '</div>'; }
			if (o.error) { o.error(err); }
		} else {
			api.apiError(err);
		}
	}
	// The reports of a dashboard are loaded through the reports library.
	function withReports(fn) {
		if (api.reports && api.reports.loadReport) { fn(); return; }
		dash.waiting = dash.waiting || [];
		dash.waiting.push(fn);
		if (dash.waiting.length === 1) {
			var e = d.createElement('script');
			e.type = 'text/javascript';
			e.src = api.url({ api: 'reports' });
			e.onload = function () {
				var q = dash.waiting;
				dash.waiting = [];
				for (var i = 0; i < q.length; i++) { q[i](); }
			};
			(d.getElementsByTagName('head')[0] || d.body).appendChild(e);
		}
	}
	function loadReports(o, reports) {
		if (!reports) { return; }
		withReports(function () {
			for (var i = 0; i < reports.length; i++) {
				var rp = reports[i];
				if (!rp.elementId || !d.getElementById(rp.elementId)) { continue; }
				api.reports.loadReport({ element: rp.elementId, reportId: rp.reportId, dashUUID: o.dashUUID,
					width: rp.width, height: rp.height, showTitle: true });
			}
		});
	}
	function load(o, reload) {
		api.loadCss({ api: 'dash', cmd: 'commonCss' });
		var p = { api: 'dash', cmd: 'loadDash', reqId: o.reqId, dashUUID: o.dashUUID, reload: reload ? 'true' : null,
			username: o.username, password: o.password, token: o.token };
		o.username = o.password = o.token = null;
		api.addFilters(p, o.filters);
		api.loadScript(p);
	}
	// options: element, dashUUID, filters {key: value}, username/password or token, loaded(obj), error(err)
	dash.loadDash = function (options) {
		var o = options || {};
		o.reqId = o.reqId || api.newReqId('d');
		dash.requests[o.reqId] = o;
		dash.byUUID[o.dashUUID] = o;
		load(o, false);
		return o.reqId;
	};
	dash.dashLoaded = function (obj) {
		var o = dash.requests[obj.reqId] || request(obj.dashUUID);
		if (!o) { return; }
		var el = api.element(o.element);
		if (el) {
			el.innerHTML = '<div class="yfDash">'
				+ (obj.dashTitle ? '<div class="yfDashTitle">' + api.escape(obj.dashTitle) + '</div>' : '')
				+ (obj.infohtml || '')
				+ '<div id="yfDash' + api.escape(o.dashUUID) + 'Filters">' + (obj.filterhtml || '') + '</div>'
				+ (obj.timeselhtml || '') + (obj.html || '') + (obj.exporthtml || '') + '</div>';
		}
		loadReports(o, obj.reports);
		if (o.loaded) { o.loaded(obj); }
	};
	dash.dashLoadError = function (err) { fail(err); };
	dash.showLogonForm = function (info) {
		var o = null;
		if (info && info.reqId) { o = dash.requests[info.reqId]; }
		if (!o && info && info.dashUUID) { o = request(info.dashUUID); }
		if (!o) { for (var k in dash.requests) { if (dash.requests.hasOwnProperty(k)) { o = dash.requests[k]; break; } } }
		if (!o) { return; }
		api.logonForm(api.element(o.element), null, function (u, p) {
			o.username = u;
			o.password = p;
			load(o, true);
		});
	};
	dash.reloadDash = function (data) {
		var o = (data && (dash.requests[data.reqId] || request(data.dashUUID)));
		if (o) { load(o, true); }
	};
	dash.reloadReports = function (data) {
		var o = (data && (dash.requests[data.reqId] || request(data.dashUUID)));
		if (o) { loadReports(o, data.reports); }
	};
	dash.filterChanged = function (dashUUID, filterKey) {
		var o = request(dashUUID);
		if (o) { o.changed = true; }
	};
	dash.filterSelectAll = function (dashUUID, filterKey, on) {
		var o = request(dashUUID);
		var el = o ? api.element(o.element) : d;
		var fields = el.getElementsByTagName('input');
		for (var i = 0; i < fields.length; i++) {
			if (fields[i].type === 'checkbox' && fields[i].name === 'yfFilter' + filterKey) { fields[i].checked = on; }
		}
		dash.filterChanged(dashUUID, filterKey);
	};
	dash.applyFilters = function (dashUUID, reload) {
		var o = request(dashUUID);
		if (!o) { return; }
		var p = { api: 'dash', cmd: 'applyFilters', reqId: o.reqId, dashUUID: dashUUID };
		api.collectFilters(api.element(o.element), p);
		o.changed = false;
		api.loadScript(p);
	};
	dash.resetFilters = function (dashUUID) {
		var o = request(dashUUID);
		if (!o) { return; }
		var grps = [];
		var el = api.element(o.element);
		var divs = el ? el.getElementsByTagName('div') : [];
		var prefix = 'yfDash' + dashUUID + 'filterGroup';
		for (var i = 0; i < divs.length; i++) {
			if (divs[i].id && divs[i].id.indexOf(prefix) === 0 && divs[i].innerHTML) { grps.push(divs[i].id.substring(prefix.length)); }
		}
		api.loadScript({ api: 'dash', cmd: 'resetFilters', reqId: o.reqId, dashUUID: dashUUID, grps: grps.join(',') });
	};
	dash.filtersLoaded = function (obj) {
		var o = obj && (dash.requests[obj.reqId] || request(obj.dashUUID));
		if (!o) { return; }
		var el = d.getElementById('yfDash' + o.dashUUID + 'Filters');
		if (el && obj.html) { el.innerHTML = obj.html; }
		if (obj.reports) { loadReports(o, obj.reports); }
	};
	dash.dashFiltersLoaded = function (obj) { dash.filtersLoaded(obj); };
	dash.toggleFilters = function (dashUUID) {
		var el = d.getElementById('yfDash' + dashUUID + 'Filters');
		if (el) { el.style.display = el.style.display === 'none' ? '' : 'none'; }
	};
	dash.toggleFilterGroup = function (dashUUID, groupId) {
		var el = d.getElementById('yfDash' + dashUUID + 'filterGroup' + groupId);
		var o = request(dashUUID);
		if (!el) { return; }
		if (!el.innerHTML && o) {
			api.loadScript({ api: 'dash', cmd: 'loadFilterGroup', reqId: o.reqId, dashUUID: dashUUID, groupId: groupId });
			el.style.display = '';
			return;
		}
		el.style.display = el.style.display === 'none' ? '' : 'none';
	};
	dash.filterGroupLoaded = function (obj) {
		var el = d.getElementById('yfDash' + obj.dashUUID + 'filterGroup' + obj.groupId);
		if (el) { el.innerHTML = obj.html || ''; }
	};
	dash.switchGran = function (dashUUID, gran) {
		var o = request(dashUUID);
		if (o) { api.loadScript({ api: 'dash', cmd: 'switchgran', reqId: o.reqId, dashUUID: dashUUID, gran: gran }); }
	};
	// fmt: xlsx, pdf or doc
	dash.exportDash = function (dashUUID, fmt) {
		var o = request(dashUUID);
		if (o) { o.fmt = fmt; }
		api.loadScript({ api: 'dash', cmd: fmt, reqId: o ? o.reqId : api.newReqId('d'), dashUUID: dashUUID });
	};
	dash.exportReady = function (reqId) {
		var o = dash.requests[reqId];
		w.location.href = api.url({ api: 'dash', cmd: 'download', reqId: reqId, dashUUID: o ? o.dashUUID : null, fmt: o ? o.fmt : null });
	};
	dash.exportFailed = function (err) { fail(err); };
	dash.logoff = function (dashUUID) {
		api.loadScript({ api: 'auth', cmd: 'logoff' });
		var o = request(dashUUID);
		if (o) {
			var el = api.element(o.element);
			if (el) { el.innerHTML = ''; }
			dash.showLogonForm({ dashUUID: dashUUID });
		}
	};
})(window, document);
