// Bundle served by the backend stand-in (stubs/server) as an update of the mine page.
module.exports = { page: "mine", version: 1700000200 };
