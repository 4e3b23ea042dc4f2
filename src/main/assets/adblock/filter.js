// Cancels requests to ad and ad-measurement addresses.
"use strict";

browser.webRequest.onBeforeRequest.addListener(
  () => ({ cancel: true }),
  {
    urls: [
      "*://*.doubleclick.net/*",
      "*://*.googlesyndication.com/*",
      "*://*.googleadservices.com/*",
      "*://*.youtube.com/pagead/*",
      "*://*.youtube.com/api/stats/ads*",
      "*://*.youtube.com/get_midroll_*",
    ],
  },
  ["blocking"]
);
