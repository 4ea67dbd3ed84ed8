// The app's Parse backend on this machine: Parse Server on PostgreSQL, files kept on disk
// (server/files). The keys match the app's settings (src/main/res/values/settings.xml).
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const port = 1337;

ParseServer.startApp({
  appId: 'vizr',
  clientKey: 'vizr-client-key',
  masterKey: process.env.PARSE_MASTER_KEY || 'vizr-master-key',
  masterKeyIps: ['127.0.0.1', '::1'],
  databaseURI: process.env.DATABASE_URI || 'postgres://vizr:vizr@127.0.0.1:5432/vizr',
  serverURL: `http://127.0.0.1:${port}/parse`,
  host: '127.0.0.1',
  port,
  mountPath: '/parse',
  filesAdapter: new FSFilesAdapter(),
  logLevel: 'warn',
});
