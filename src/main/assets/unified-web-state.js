// The page's side of UnifiedWebState: the route it is on, kept current across history changes.
// Sets itself up once a page, however often injected.
(function () {
  if (window.UnifiedWebState) return;
  var state = window.UnifiedWebState = { route: location.href };
  function update() {
    state.route = location.href;
  }
  window.addEventListener('popstate', update);
  window.addEventListener('hashchange', update);
})();
