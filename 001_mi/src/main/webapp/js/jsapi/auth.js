/* JavaScript API: logon and logoff of the embedding page's user, and the request helpers the
   dashboard and report APIs build on (they are sent after this script). */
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

	var auth = api.auth = api.auth || {};
	auth.count = auth.count || 0;
	// The server answers by calling the callback by its global name.
	function callbackName(fn) {
		if (!fn) { return null; }
		auth.count++;
		var name = 'jsapiAuthCallback' + auth.count;
		w[name] = fn;
		return name;
	}
	// done(arg, success, errorHTML)
	auth.logon = function (user, password, done, arg) {
		api.loadScript({ api: 'auth', cmd: 'logon', u: user, p: password, callback: callbackName(done), arg: arg });
	};
	auth.logonWithToken = function (token, done, arg) {
		api.loadScript({ api: 'auth', cmd: 'logon', token: token, callback: callbackName(done), arg: arg });
	};
	// done(arg)
	auth.logoff = function (done, arg) {
		api.loadScript({ api: 'auth', cmd: 'logoff', callback: callbackName(done), arg: arg });
	};
})(window, document);
