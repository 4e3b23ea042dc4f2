// The watch page's side of the ZUNO player protocol: reports the video element's state, plays only
// while the app authorizes it, answers the app's questions and lists the page's other videos.
"use strict";

const bridge = browser.runtime.connect({ name: "page" });
const documentEpoch = `${Date.now()}-${Math.random().toString(36).slice(2)}`;
let episodeToken = null;
let authorized = false;
let diagnosticContext = null;
let boundVideo = null;
let readySentFor = null;

function send(message) {
  bridge.postMessage(Object.assign({ documentEpoch }, message));
}

function currentVideoId() {
  return new URL(location.href).searchParams.get("v") || "";
}

function video() {
  return document.querySelector("video");
}

function snapshot(element) {
  return {
    readyState: element.readyState,
    paused: element.paused,
    ended: element.ended,
    currentTimeMs: Math.round(element.currentTime * 1000),
    durationMs: Number.isFinite(element.duration) ? Math.round(element.duration * 1000) : 0,
    videoWidth: element.videoWidth,
    videoHeight: element.videoHeight,
    visibility: document.visibilityState,
  };
}

function sendReady(element) {
  const videoId = currentVideoId();
  if (!videoId || !episodeToken || readySentFor === `${episodeToken}|${videoId}`) return;
  if (element.readyState < 2) return;
  readySentFor = `${episodeToken}|${videoId}`;
  send(Object.assign({ type: "PROJECT_PLAYER_VIDEO_READY", videoId, episodeToken }, snapshot(element)));
}

function bind(element) {
  if (!element || element === boundVideo) return;
  boundVideo = element;
  element.addEventListener("loadeddata", () => sendReady(element));
  element.addEventListener("canplay", () => sendReady(element));
  element.addEventListener("play", () => {
    // Playback belongs to the app: without its authorization the element stays paused.
    if (!authorized) element.pause();
  });
  element.addEventListener("playing", () => {
    sendReady(element);
    send({ type: "PROJECT_PLAYER_PLAYBACK_RESUMED" });
  });
  element.addEventListener("waiting", () => send({ type: "PROJECT_PLAYER_PLAYBACK_STALLED" }));
  element.addEventListener("stalled", () => send({ type: "PROJECT_PLAYER_PLAYBACK_STALLED" }));
  element.addEventListener("ended", () => {
    if (episodeToken) send({ type: "PROJECT_PLAYER_MEDIA_ENDED", videoId: currentVideoId(), episodeToken });
  });
  element.addEventListener("error", () => {
    if (episodeToken) {
      send({
        type: "PROJECT_PLAYER_CONTENT_UNAVAILABLE",
        videoId: currentVideoId(),
        episodeToken,
        reason: "MEDIA_ERROR",
        source: "VIDEO_ELEMENT",
      });
    }
  });
  if (!authorized && !element.paused) element.pause();
  sendReady(element);
}

function linkedVideos(filter) {
  const seen = new Set([currentVideoId()]);
  const items = [];
  for (const link of document.querySelectorAll('a[href*="/watch?v="]')) {
    const url = new URL(link.href, location.href);
    const videoId = url.searchParams.get("v");
    if (!videoId || seen.has(videoId) || !filter(url)) continue;
    seen.add(videoId);
    const card = link.closest("ytm-compact-video-renderer, ytd-compact-video-renderer, ytm-playlist-panel-video-renderer, ytd-playlist-panel-video-renderer") || link;
    const title = (card.querySelector("h3, h4, #video-title, .compact-media-item-headline") || link).textContent.trim();
    const artist = (card.querySelector(".compact-media-item-byline, #channel-name, .ytm-badge-and-byline-item-byline") || {}).textContent || "";
    const image = card.querySelector("img");
    items.push({
      position: items.length,
      videoId,
      title,
      artist: artist.trim(),
      thumbnailUrl: image && image.src ? image.src : `https://i.ytimg.com/vi/${videoId}/hqdefault.jpg`,
      videoUrl: `https://www.youtube.com/watch?v=${videoId}`,
    });
  }
  return items;
}

function reconcile(message) {
  const element = video();
  const state = element ? snapshot(element) : { paused: true, ended: false, currentTimeMs: 0, durationMs: 0 };
  send({
    type: "PROJECT_PLAYER_MEDIA_RECONCILIATION_RESULT",
    requestId: message.requestId,
    requestedMediaId: message.mediaId,
    generation: message.generation,
    episodeToken: message.episodeToken,
    observedUrlVideoId: currentVideoId(),
    observedContentId: currentVideoId(),
    observationSource: element ? "video_element" : "no_element",
    ended: state.ended,
    paused: state.paused,
    position: state.currentTimeMs / 1000,
    duration: state.durationMs / 1000,
  });
}

bridge.onMessage.addListener((message) => {
  switch (message.type) {
    case "PROJECT_PLAYER_EXPECTED_EPISODE":
      episodeToken = message.terminal ? null : message.episodeToken;
      readySentFor = null;
      if (boundVideo) sendReady(boundVideo);
      break;
    case "PROJECT_PLAYER_MEDIA_PLAYBACK_AUTHORIZATION":
      authorized = message.authorized === true && !message.terminal;
      if (!authorized && boundVideo && !boundVideo.paused) boundVideo.pause();
      break;
    case "PROJECT_PLAYER_MEDIA_PLAYBACK_START":
      if (authorized && message.episodeToken === episodeToken && video()) video().play();
      break;
    case "PROJECT_PLAYER_MEDIA_RECONCILIATION_REQUEST":
      reconcile(message);
      break;
    case "PROJECT_PLAYER_DIAGNOSTIC_CONTEXT":
      diagnosticContext = message;
      break;
    case "PROJECT_PLAYER_NAVIGATE_VIDEO": {
      send({
        type: "PROJECT_PLAYER_NAVIGATE_RESULT",
        videoId: message.videoId,
        operationId: message.operationId,
        success: true,
        method: "location",
        reason: "NAVIGATING",
      });
      location.assign(`https://www.youtube.com/watch?v=${encodeURIComponent(message.videoId)}`);
      break;
    }
    case "PROJECT_PLAYER_MORE_RECOMMENDATIONS":
      send({
        type: "PROJECT_PLAYER_RECOMMENDATIONS",
        currentVideoId: message.videoId,
        recommendations: linkedVideos((url) => !url.searchParams.get("list")),
      });
      break;
    case "PROJECT_PLAYER_PLAYLIST_ITEMS_REQUEST":
      send({
        type: "PROJECT_PLAYER_PLAYLIST_ITEMS",
        currentVideoId: message.videoId,
        playlistId: message.playlistId,
        items: linkedVideos((url) => url.searchParams.get("list") === message.playlistId),
      });
      break;
  }
});

send({ type: "PROJECT_PLAYER_DOCUMENT_CONTEXT" });
send({ type: "PROJECT_PLAYER_MEDIA_PLAYBACK_AUTHORIZATION_REQUEST" });
new MutationObserver(() => bind(video())).observe(document, { childList: true, subtree: true });
