// Fetch and XHR interception: counts and logs the page's requests, which the WebView hands to
// HttpDnsWebViewClient to resolve through HTTPDNS. Sets itself up once a page, however often injected.
(function () {
  if (window.__httpDnsInterceptor) return;
  var state = window.__httpDnsInterceptor = { requests: 0 };
  function seen(kind, url) {
    state.requests++;
    console.debug('[HTTPDNS] ' + kind + ' ' + url);
  }
  var fetch = window.fetch;
  if (fetch) {
    window.fetch = function (input) {
      seen('fetch', input && input.url ? input.url : input);
      return fetch.apply(this, arguments);
    };
  }
  var open = XMLHttpRequest.prototype.open;
  XMLHttpRequest.prototype.open = function (method, url) {
    seen('xhr', url);
    return open.apply(this, arguments);
  };
})();
