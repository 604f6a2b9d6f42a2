-- Puts the status codes of a MUC self-presence in the order Smack 3.2.1 needs: it keeps only the
-- last <status/> of a muc#user <x/>, and MultiUserChat.create() looks for 201 there, while
-- prosody sends 201 before 110. Outgoing c2s stanzas get 110 first, the others, 201 last.

local filters = require "util.filters";
local st = require "util.stanza";

local xmlns_muc_user = "http://jabber.org/protocol/muc#user";

local function rank(code)
	if code == "110" then return 0; end
	if code == "201" then return 2; end
	return 1;
end

local function reorder(stanza)
	if not st.is_stanza(stanza) or stanza.name ~= "presence" then return stanza; end
	local x = stanza:get_child("x", xmlns_muc_user);
	if not x or not x:get_child("status") then return stanza; end
	stanza = st.clone(stanza);
	x = stanza:get_child("x", xmlns_muc_user);
	local statuses = {};
	x:maptags(function (tag)
		if tag.name == "status" then
			table.insert(statuses, tag);
			return nil;
		end
		return tag;
	end);
	-- stable sort by rank
	for i = 2, #statuses do
		local s, j = statuses[i], i - 1;
		while j >= 1 and rank(statuses[j].attr.code) > rank(s.attr.code) do
			statuses[j + 1] = statuses[j];
			j = j - 1;
		end
		statuses[j + 1] = s;
	end
	for _, s in ipairs(statuses) do
		x:add_direct_child(s);
	end
	return stanza;
end

module:hook("resource-bind", function (event)
	filters.add_filter(event.session, "stanzas/out", reorder);
end);
