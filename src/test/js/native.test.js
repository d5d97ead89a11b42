// Runs assets/native.js for real, with the least stand-in for a page that it needs.
const test = require('node:test'), assert = require('node:assert'), fs = require('node:fs'), vm = require('node:vm'), { Blob } = require('node:buffer');

test('native.js posts clipboard writes and blob downloads to DVSNative', async () => {
    const posted = [], clicks = [], page = {
        DVSNative: { postMessage: m => posted.push(JSON.parse(m)) }, fetch, btoa,
        navigator: { clipboard: { writeText: () => assert.fail('went to the page clipboard') } },
        document: { addEventListener: (type, f) => type === 'click' && clicks.push(f) } };
    page.window = page; vm.createContext(page);
    const script = fs.readFileSync(__dirname + '/../../main/assets/native.js', 'utf8');
    vm.runInContext(script, page); vm.runInContext(script, page);
    assert.strictEqual(clicks.length, 1);
    await page.navigator.clipboard.writeText('https://qr-studio.example/q/1');
    const png = Buffer.from([0x89, 0x50, 0x4e, 0x47, 13, 10, 26, 10]), link = { href: URL.createObjectURL(new Blob([png], { type: 'image/png' })), download: 'qr.png' };
    let prevented = false; link.closest = () => link;
    clicks[0]({ target: link, preventDefault: () => prevented = true });
    for (let i = 0; posted.length < 2 && i < 100; i++) await new Promise(r => setTimeout(r, 20));
    assert.ok(prevented);
    assert.deepStrictEqual(posted, [{ type: 'clipboard', text: 'https://qr-studio.example/q/1' }, { type: 'export', data: png.toString('base64'), name: 'qr.png', mime: 'image/png' }]);
});
