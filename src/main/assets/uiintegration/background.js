// Relays between the app (native port "melnemex") and the page scripts. Messages from a page are
// stamped with the tab and frame they came from, so the app can tell documents apart.
"use strict";

const pages = new Set();
let nativePort = null;

function connectNative() {
  nativePort = browser.runtime.connectNative("melnemex");
  nativePort.onMessage.addListener((message) => {
    for (const page of pages) page.postMessage(message);
  });
  nativePort.onDisconnect.addListener(() => {
    nativePort = null;
    setTimeout(connectNative, 1000);
  });
  nativePort.postMessage({ type: "PROJECT_PLAYER_NATIVE_BRIDGE_READY" });
}

browser.runtime.onConnect.addListener((page) => {
  pages.add(page);
  page.onMessage.addListener((message) => {
    if (!nativePort) return;
    message.ownerTabId = page.sender && page.sender.tab ? page.sender.tab.id : -1;
    message.ownerFrameId = page.sender && typeof page.sender.frameId === "number" ? page.sender.frameId : 0;
    nativePort.postMessage(message);
  });
  page.onDisconnect.addListener(() => pages.delete(page));
});

connectNative();
