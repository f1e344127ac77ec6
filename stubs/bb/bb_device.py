#!/usr/bin/env python3
# Stand-in for the BlackBerry device reached through BBDeviceAdaptor (BBSocketAdaptor).
# Usage: bb_device.py STATE_JSON [PORT]   (PORT 0 or absent: a free port; the port is printed on the first line)
# Listens on 127.0.0.1. Each connection carries one request (read to end of stream) and gets one answer.
# STATE_JSON holds {"Fields": [field...], "script": ""}; a field has clazz, text, label, options, origin {x,y},
# size {width,height}, scroll, Fields (children). Changes are written back to STATE_JSON.
import json, socket, sys

state_path = sys.argv[1]
with open(state_path) as f:
    state = json.load(f)


def flatten(fields):
    for f in fields or []:
        yield f
        yield from flatten(f.get("Fields"))


def matches(cmd, f):
    method, value = cmd.get("method"), cmd.get("value")
    if method == "class":
        return f.get("clazz") == value
    if method == "text":
        return value in (f.get("text"), f.get("label"))
    if method == "partial_text":
        return value in (f.get("text") or "") or value in (f.get("label") or "")
    return False


def answer(value):
    return json.dumps({"response": {"value": value}}, separators=(",", ":"))


def handle(req):
    if req.startswith("operation:scriptAggregator,"):
        head, part = req.split(",scriptPart:", 1)
        if head.endswith("resetBuffer:true"):
            state["script"] = ""
        state["script"] = state.get("script", "") + part
        return answer({"ResponseCode": "00"})
    cmd = json.loads(req)
    op = cmd.get("operation")
    if op == "uitree":
        return answer({"ResponseCode": "00", "Fields": state["Fields"]})
    if op == "script":
        return answer([{"ResponseCode": "00", "ScriptResult": state.get("script", "")}])
    found = [f for f in flatten(state["Fields"]) if matches(cmd, f)]
    if op == "click" and not found and cmd.get("method") == "text":
        # Clicking an option's text selects that option in the field that lists it.
        found = [f for f in flatten(state["Fields"]) if cmd["value"] in (f.get("options") or [])]
        cmd.setdefault("newValue", cmd["value"])
    index = cmd.get("index", 0)
    if index >= len(found):
        return answer({"ResponseCode": "01", "ResponseDesc": "no field %s=%s at index %d" % (cmd.get("method"), cmd.get("value"), index)})
    if op == "locator":
        return answer({"ResponseCode": "00", "Fields": found})
    field = found[index]
    if op == "setvalue":
        field["text"] = cmd.get("newValue", "")
    elif op == "click":
        field["clicks"] = field.get("clicks", 0) + 1
        if "newValue" in cmd:
            field["text"] = cmd["newValue"]
    else:
        return answer({"ResponseCode": "02", "ResponseDesc": "unknown operation " + str(op)})
    return answer({"ResponseCode": "00", "ResponseDesc": op + " done"})


server = socket.socket()
server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
server.bind(("127.0.0.1", int(sys.argv[2]) if len(sys.argv) > 2 else 0))
server.listen()
print(server.getsockname()[1], flush=True)
while True:
    conn, _ = server.accept()
    with conn:
        data = b""
        while chunk := conn.recv(65536):
            data += chunk
        conn.sendall(handle(data.decode("utf-8")).encode("utf-8"))
    with open(state_path, "w") as f:
        json.dump(state, f, indent=1)
