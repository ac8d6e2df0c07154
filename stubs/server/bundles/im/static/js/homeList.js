// Bundle served by the backend stand-in (stubs/server) as an update of the IM home list page.
module.exports = { page: "homeList", version: 1700000100 };
