// Loads data.json into the backend stand-in through parse-server's REST API with the master key:
// each class named there loses what it held and gets the rows of the file.
const fs = require('fs');
const path = require('path');

const server = process.env.PARSE_SERVER_URL;
const headers = {
  'X-Parse-Application-Id': process.env.PARSE_APP_ID,
  'X-Parse-Master-Key': process.env.PARSE_MASTER_KEY,
  'Content-Type': 'application/json',
};

async function call(method, route, body) {
  const res = await fetch(server + route, { method, headers, body: body && JSON.stringify(body) });
  const json = await res.json();
  if (!res.ok) throw new Error(method + ' ' + route + ': ' + JSON.stringify(json));
  return json;
}

async function main() {
  const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'data.json'), 'utf8'));
  for (const [className, rows] of Object.entries(data)) {
    const { results } = await call('GET', 'classes/' + className + '?limit=10000&keys=objectId');
    for (const o of results) await call('DELETE', 'classes/' + className + '/' + o.objectId);
    for (const row of rows) await call('POST', 'classes/' + className, row);
    console.log(className + ': ' + rows.length + ' rows');
  }
}

main().catch((e) => { console.error(e.message); process.exit(1); });
