// Loads the sample projects into class `projects`, leaving exactly these objects each run.
// Each has an image (a ParseFile) and, in `url`, the address of a sample video uploaded as a file.
const fs = require('fs');
const path = require('path');

const server = 'http://127.0.0.1:1337/parse';
const headers = {
  'X-Parse-Application-Id': 'vizr',
  'X-Parse-Master-Key': process.env.PARSE_MASTER_KEY || 'vizr-master-key',
};

const projects = [
  { title: 'Harbour at dawn', info: 'Boats leave the harbour as the sun comes up.', order: 20 },
  { title: 'City rooftops', info: 'A walk over the roofs of the old town.', order: 10 },
  { title: 'Forest trail', info: 'Morning light between the trees.', order: 30 },
];

async function call(method, url, body, type) {
  const response = await fetch(server + url, {
    method,
    headers: { ...headers, 'Content-Type': type || 'application/json' },
    body: type ? body : body && JSON.stringify(body),
  });
  if (!response.ok) {
    throw new Error(`${method} ${url}: ${response.status} ${await response.text()}`);
  }
  return response.json();
}

async function upload(name, type) {
  return call('POST', '/files/' + name, fs.readFileSync(path.join(__dirname, name)), type);
}

async function main() {
  const { results } = await call('GET', '/classes/projects?limit=1000');
  for (const old of results) {
    await call('DELETE', '/classes/projects/' + old.objectId);
  }
  const image = await upload('sample.png', 'image/png');
  const video = await upload('sample.mp4', 'video/mp4');
  for (const project of projects) {
    await call('POST', '/classes/projects', {
      ...project,
      image: { __type: 'File', name: image.name },
      url: video.url,
    });
  }
  console.log(`seeded ${projects.length} projects`);
}

main().catch((error) => {
  console.error(error);
  process.exit(1);
});
