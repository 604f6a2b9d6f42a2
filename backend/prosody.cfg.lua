-- Prosody configuration of the app's chat server on this machine (started by backend/start).
-- Plain c2s on 127.0.0.1:5222 with PLAIN auth: the app's Smack 3.2.1 has no certificates to
-- trust and no SCRAM. Accounts are created by the HTTP stand-in with prosodyctl register.

run_as_root = true
data_path = "/tmp/fishing-backend/prosody"
log = { info = "/tmp/fishing-backend/prosody.log" }

-- the folder of this file holds mod_muc_status_order.lua
plugin_paths = { (CFG_CONFIGDIR or ".") }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"
storage = "internal"
certificates = "/etc/prosody/certs" -- none needed: no TLS
allow_registration = false

modules_enabled = {
	"roster";
	"saslauth";
	"disco";
	"ping";
	"muc_status_order";
}
modules_disabled = { "s2s"; "tls" }

VirtualHost "chat.example"

Component "fishing.chat.example" "muc"
	restrict_room_creation = false
