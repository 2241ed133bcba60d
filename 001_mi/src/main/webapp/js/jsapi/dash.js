/* JavaScript API: dashboards shown in an element of the embedding page. */
(function (w, d) {
	var api = w.yellowfin = w.yellowfin || {};
	if (!api.loadScript) {
		// The servlet address: the src of the script tag that loaded this library, up to /JsAPI.
		api.baseURL = (function () {
			var s = d.getElementsByTagName('script');
			for (var i = s.length - 1; i >= 0; i--) {
				var src = s[i].src || '';
				var k = src.indexOf('/JsAPI');
				if (k >= 0) { return src.substring(0, k + 6); }
			}
			return 'JsAPI';
		})();
		api.seq = 0;
		api.newReqId = function (prefix) {
			api.seq++;
			return prefix + api.seq + 'x' + new Date().getTime();
		};
		api.query = function (params) {
			var q = [];
			for (var k in params) {
				if (params.hasOwnProperty(k) && params[k] !== null && params[k] !== undefined) {
					q.push(encodeURIComponent(k) + '=' + encodeURIComponent(params[k]));
				}
			}
			return q.join('&');
		};
		api.url = function (params) {
			return api.baseURL + '?' + api.query(params);
		};
		// Requests go as script tags; the answer is a script that calls back into this object.
		api.loadScript = function (params) {
			var e = d.createElement('script');
			e.type = 'text/javascript';
			e.src = api.url(params);
			(d.getElementsByTagName('head')[0] || d.body).appendChild(e);
		};
		api.loadedCss = {};
		api.loadCss = function (params) {
			var href = api.url(params);
			if (api.loadedCss[href]) { return; }
			api.loadedCss[href] = true;
			var e = d.createElement('link');
			e.rel = 'stylesheet';
			e.type = 'text/css';
			e.href = href;
			(d.getElementsByTagName('head')[0] || d.body).appendChild(e);
		};
		api.element = function (el) {
			return typeof el === 'string' ? d.getElementById(el) : el;
		};
		api.escape = function (s) {
			return String(s === null || s === undefined ? '' : s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/"/g, '&quot;');
		};
		api.errorText = function (err) {
			if (!err) { return 'Error'; }
			return err.description || err.errorDescription || err.message || err.errorCode || 'Error';
		};
		api.apiError = function (err) {
			if (w.console && w.console.log) { w.console.log('JsAPI error: ' + api.errorText(err)); }
		};
		// Copies filter values ({key: value}) into request parameters yfFilter<key>.
		api.addFilters = function (params, filters) {
			if (!filters) { return params; }
			for (var k in filters) {
				if (filters.hasOwnProperty(k)) { params['yfFilter' + k] = filters[k]; }
			}
			return params;
		};
		// The values of the form fields named yfFilter... inside an element.
		api.collectFilters = function (el, params) {
			var fields = el ? el.getElementsByTagName('*') : [];
			for (var i = 0; i < fields.length; i++) {
				var f = fields[i];
				var n = f.name;
				if (!n || n.indexOf('yfFilter') !== 0 || f.disabled) { continue; }
				if ((f.type === 'checkbox' || f.type === 'radio') && !f.checked) { continue; }
				var v = f.value;
				if (f.tagName === 'SELECT' && f.multiple) {
					var vs = [];
					for (var j = 0; j < f.options.length; j++) {
						if (f.options[j].selected) { vs.push(f.options[j].value); }
					}
					v = vs.join('|');
				}
				params[n] = params[n] !== undefined && (f.type === 'checkbox') ? params[n] + '|' + v : v;
			}
			return params;
		};
		// A logon form in el; submit calls done(username, password).
		api.logonForm = function (el, message, done) {
			if (!el) { return; }
			var id = api.newReqId('logon');
			el.innerHTML = '<form id="' + id + '">' + (message ? '<div>' + message + '</div>' : '')
				+ '<div><input type="text" name="u" placeholder="User"/></div>'
				+ '<div><input type="password" name="p" placeholder="Password"/></div>'
				+ '<div><input type="submit" value="Log on"/></div></form>';
			var form = d.getElementById(id);
			form.onsubmit = function () {
				done(form.elements.u.value, form.elements.p.value);
				return false;
			};
		};
	}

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
