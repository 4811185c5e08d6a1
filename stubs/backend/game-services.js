// Stand-in for the game's two web services that the app calls (item prices and the adventurer's
// log feed). It listens on localhost:8088 and is reached as the JVM's HTTP proxy, so it gets the
// app's absolute URLs. Both answers come from game-services.json, read again on every request.
const http = require('http');
const fs = require('fs');
const path = require('path');

const DATA = path.join(__dirname, 'game-services.json');
const PORT = 8088;

const escape = (s) => String(s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;');

function answer(url) {
  const data = JSON.parse(fs.readFileSync(DATA, 'utf8'));
  if (url.pathname.endsWith('/api/catalogue/detail.json')) {
    const price = data.prices[url.searchParams.get('item')];
    if (price === undefined) return null;
    return ['application/json', JSON.stringify({ item: { current: { price } } })];
  }
  if (url.pathname.endsWith('/rssfeed')) {
    const items = data.log[url.searchParams.get('searchName')];
    if (items === undefined) return null;
    const xml = items.map((i) => '<item><title>' + escape(i.title) + '</title><description>' + escape(i.description)
      + '</description><pubDate>' + escape(i.pubDate) + '</pubDate><guid>' + escape(i.guid) + '</guid></item>').join('');
    return ['application/rss+xml', '<?xml version="1.0" encoding="UTF-8"?><rss version="2.0"><channel>'
      + '<title>Adventurer\'s log</title>' + xml + '</channel></rss>'];
  }
  return null;
}

http.createServer((req, res) => {
  let found;
  try {
    found = answer(new URL(req.url, 'http://' + req.headers.host));
  } catch (e) {
    res.writeHead(500).end(String(e));
    return;
  }
  if (!found) {
    res.writeHead(404).end('not found');
    return;
  }
  res.writeHead(200, { 'Content-Type': found[0] + '; charset=utf-8' }).end(found[1]);
}).listen(PORT, 'localhost');
