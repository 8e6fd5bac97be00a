#!/usr/bin/env python3
"""Lexmark stand-in: plays one Lexmark print server (a MarkNet adapter) with a printer on its
port 1, on 127.0.0.1, because no such device is reachable here (tests, CI, developers).
It is not a device rebuilt: it answers what the server's code asks, from lexmark.table.

- SNMP (UDP 161): the LexMIB and lex* objects, by the agent of stubs/printer/printer.py.
- NPA over UDP 9300, 9300V2 framing (request: version, 5, port, request id, sequence, NPA;
  reply: 0,1,0,0,0,0, the request's port, request id and sequence, NPA).  The NPA command
  bytes and field layouts are read from the project's catalog Npa.ctl; the NAVM variable ids
  from NavmMap in lexmark.rules.  The NPA port _integratedPortNumberRoot (lexmark.rules) + n
  is the printer on port n; any other is the print server.
- The print server answers NAVM reads from its variables and keeps what is written.
  The printer answers each command from its table entries (the reply's fields by their
  Npa.ctl names); SelectDeviceStatusAlerts registers the sender for its alerts.
- The printer's jobs: its PRVM and OMVAR variables (prvm/omvar rows, by their PrvmMap and
  OmvarMap names) are read and kept as written; its front panel comes from panel rows;
  RemoteOnlineOffline takes it offline/online (the summary's printerOffline bit).  Its serial
  number is its PRVM "Serial Number" (a prvmtext row); SupplyStatus answers from its supply
  alert rows; SimpleFileIO.Read reads its job rows as the job accounting file of its disk.
  ExtensionAlerts registers the sender for the alerts of its mask.  To change its state, edit
  the table while it runs: it is read again when it changes (as printer.py's), and the alerts
  for what changed go to whoever registered: a DeviceStatus.Summary for an alert list (a jam,
  a supply low), the supply levels, a storage state, the panel, a job accounting record for a
  new job row.  Variables written stay as written.
New commands are added as entries of lexmark.table or as handlers in HANDLERS.
A write of NavmMap "Reset" restarts the print server: no answer (NPA, SNMP) for --reset
seconds; what was written stays.  Where its "Adapter Capabilities" say a Macon MFD is
attached, mfd.py answers as the MFD on UDP 127.0.0.1:6000 from the table's mfd rows, which
it reads again when the file changes (an observed change is sent as an alert).

    python3 stubs/lexmark/lexmark.py [--table PATH] [--snmp-port 161] [--npa-port 9300] [--reset 3] [--verbose]

Standard library only.  Prints "lexmark stand-in listening on 127.0.0.1:<snmp>,<npa>" once bound.
"""
import argparse, os, re, shlex, signal, socket, sys, threading, time

HERE = os.path.dirname(os.path.abspath(__file__))
RESOURCES = os.path.join(HERE, '..', '..', 'src', 'main', 'resources')
sys.path.insert(0, os.path.join(HERE, '..', 'printer'))
import printer                                           # noqa: E402  (the SNMP agent)
import mfd                                               # noqa: E402  (the Macon MFD's XML side)


def warn(msg):
    print('lexmark stand-in: ' + msg, file=sys.stderr, flush=True)


# ---------------------------------------------------------------- the catalog Npa.ctl
TOKEN = re.compile(r'BEGIN\(|END\(|BYTE\[\d+\]|0x[0-9A-Fa-f]+|\d+|[A-Za-z_][\w-]*|[()=,]')
SIZES = {'BYTE': 1, 'WORD': 2, 'DWORD': 4}
COUNTED = {'NPA_ASCII': 1, 'NPA_DATA': 1, 'NAVM_DATA': 1,
           'NPA_ASCII_LONG': 2, 'NPA_DATA_LONG': 2, 'NAVM_DATA_LONG': 2}
ENDS = ('NPA_BLOCK_END', 'NPA_LOOP_END')


class Catalog:
    """The Request and Response trees of Npa.ctl: a block is {'byte', 'children', 'fields'};
    a field is (type, name, enum) or, for NPA_BLOCK/NPA_LOOP_1, (type, name, fields)."""

    def __init__(self, path):
        text = re.sub(r'/\*.*?\*/', ' ', open(path, encoding='utf-8').read(), flags=re.S)
        self.tokens, self.at = TOKEN.findall(text), 0
        _, npa = self.block()
        self.request, self.response = npa['children']['Request'], npa['children']['Response']

    def take(self, expected=None):
        tok = self.tokens[self.at]
        self.at += 1
        if expected and tok != expected:
            raise ValueError('Npa.ctl: %s expected, %s found' % (expected, tok))
        return tok

    def peek(self):
        return self.tokens[self.at] if self.at < len(self.tokens) else None

    def block(self):
        self.take('BEGIN(')
        node = {'byte': None, 'children': {}, 'fields': []}
        name = self.take()
        if name == 'BYTE':
            name = self.take()
            self.take('=')
            node['byte'] = int(self.take(), 0)
        self.take(')')
        while self.peek() != 'END(':
            if self.peek() == 'BEGIN(':
                child_name, child = self.block()
                node['children'][child_name] = child
            else:
                node['fields'].append(self.field())
        self.take('END(')
        self.take()
        self.take(')')
        return name, node

    def enum(self):
        values = {}
        if self.peek() == '(':
            self.take()
            while self.peek() != ')':
                label = self.take()
                self.take('=')
                values[label] = int(self.take(), 0)
                if self.peek() == ',':
                    self.take()
            self.take(')')
        return values

    def field(self):
        kind = self.take()
        if kind in ('NPA_BLOCK', 'NPA_BLOCK_2', 'NPA_LOOP_1'):
            name, fields = self.take(), []
            while self.peek() not in ENDS:
                fields.append(self.field())
            self.take()
            return kind, name, fields
        name = self.take()
        if self.peek() == '=':                           # a request's default
            self.take()
            self.take()
        values = self.enum()
        while self.peek() not in (None, 'BEGIN(', 'END(') + ENDS and not self.is_type(self.peek()):
            self.take()                                  # mask bits: name [= default] MASK value [(enum)]
            if self.peek() == '=':
                self.take()
                self.take()
            self.take('MASK')
            self.take()
            self.enum()
        return kind, name, values

    @staticmethod
    def is_type(tok):
        return tok in SIZES or tok.startswith(('BYTE[', 'NPA_', 'NAVM_'))

    def decode_request(self, npa):
        """(command path, its block, the position of its data) of a request NPA packet."""
        node, path, at = self.request, [], 4           # 0xA5, length, flag, then the command bytes
        while node['children'] and at < len(npa):
            for name, child in node['children'].items():
                if child['byte'] == npa[at]:
                    node, at = child, at + 1
                    path.append(name)
                    break
            else:
                break
        return '.'.join(path), node, at

    def reply_block(self, path):
        node, head = self.response, []
        for name in path.split('.'):
            node = node['children'][name]
            head.append(node['byte'])
        return node, bytes(head)


def read_fields(fields, data, at):
    """The request's fields as a dict (loops: lists of dicts); returns (dict, position)."""
    out = {}
    for kind, name, extra in fields:
        if kind == 'NPA_LOOP_1':
            count, at = data[at], at + 1
            items = []
            for _ in range(count):
                item, at = read_fields(extra, data, at)
                items.append(item)
            out[name] = items
        elif kind in COUNTED:
            n = COUNTED[kind]
            length = int.from_bytes(data[at:at + n], 'big')
            out[name], at = bytes(data[at + n:at + n + length]), at + n + length
        elif kind == 'NPA_RAW':
            out[name], at = bytes(data[at:]), len(data)
        else:
            n = SIZES.get(kind) or int(kind[5:-1])
            out[name], at = int.from_bytes(data[at:at + n], 'big'), at + n
    return out, at


def write_fields(fields, values):
    """The reply's fields from values (field name -> value; blocks: name.<n>.field, n from 0)."""
    out = bytearray()
    for kind, name, extra in fields:
        value = values.get(name)
        if kind in ('NPA_BLOCK', 'NPA_BLOCK_2'):
            items = []
            while any(k.startswith("%s.%d." % (name, len(items))) for k in values):
                prefix = "%s.%d." % (name, len(items))
                items.append({k[len(prefix):]: v for k, v in values.items() if k.startswith(prefix)})
            out += len(items).to_bytes(1 if kind == 'NPA_BLOCK' else 2, 'big')
            for item in items:
                out += write_fields(extra, item)
        elif kind in COUNTED or kind == 'NPA_RAW':
            data = value if isinstance(value, bytes) else str(value if value is not None else '').encode('latin-1')
            out += (len(data).to_bytes(COUNTED[kind], 'big') if kind in COUNTED else b'') + data
        else:
            n = SIZES.get(kind) or int(kind[5:-1])
            value = extra.get(value, value) if value is not None else 0
            out += int(value, 0).to_bytes(n, 'big') if isinstance(value, str) else value.to_bytes(n, 'big')
    return bytes(out)


# ---------------------------------------------------------------- the table and the device
def variable_ids(rules, table):
    """PrvmMap or OmvarMap of lexmark.rules: name -> id."""
    section = re.search(table + r'\s*=\s*static \[(.*?)\n\];', rules, re.S).group(1)
    return {m.group(1): int(m.group(2)) for m in re.finditer(r'name = "([^"]+)",\s*id = (\d+)', section)}


def navm_ids(rules):
    """NavmMap of lexmark.rules: name -> (component, variableId, size)."""
    entry = re.compile(r'name = "([^"]+)",\s*component = (\d+),\s*variableId = (\d+),\s*type = "\w*",\s*size = (\d+)')
    return {m.group(1): tuple(int(g) for g in m.groups()[1:]) for m in entry.finditer(rules)}


class Device:
    start, agent, reset_seconds, reset_key = 0.0, None, 0, None   # reset(): silent until start

    def __init__(self, table, catalog):
        self.catalog, self.lock = catalog, threading.Lock()
        rules = open(os.path.join(RESOURCES, 'lexmark.rules'), encoding='utf-8').read()
        self.port_root = int(re.search(r'_integratedPortNumberRoot\s*=\s*(\d+)', rules).group(1))
        ids = navm_ids(rules)
        self.snmp, self.navm, self.printers, self.alerts_to = [], {}, {}, {}
        self.prvm_ids, self.omvar_ids = variable_ids(rules, 'PrvmMap'), variable_ids(rules, 'OmvarMap')
        self.prvm, self.omvar, self.panel, self.jobs = {}, {}, {}, {}     # by printer port number
        self.extension, self.panel_to, self.offline, self.outbox, self.ack = {}, {}, set(), [], 0
        self.table, st = table, os.stat(table)
        self.stamp = (st.st_mtime_ns, st.st_size, st.st_ino)
        with open(table, encoding='utf-8') as f:
            for no, line in enumerate(f, 1):
                words = shlex.split(line, comments=True)
                if not words:
                    continue
                try:
                    self.add(words, ids)
                except (KeyError, ValueError, IndexError) as e:
                    raise ValueError('%s:%d: %s' % (table, no, e))

    def add(self, words, ids):
        if words[0] == 'snmp':                            # snmp <oid> <type> <value> (printer.table's format)
            self.snmp.append((printer.parse_oid(words[1]), list(printer.parse_value(words[2], words[3]))))
        elif words[0] == 'navm':                          # navm <NavmMap name> [<index>] int|string|hex <value>
            component, variable, size = ids[words[1]]
            key, (kind, value) = (component, variable), words[-2:]
            if len(words) == 5:
                key += (int(words[2]),)
            self.navm[key] = (value.encode('latin-1') + b'\0' if kind == 'string' else bytes.fromhex(value)
                              if kind == 'hex' else int(value, 0).to_bytes(size, 'big'))
        elif words[0] == 'mfd':                           # mfd.py's
            pass
        elif words[0] == 'printer':                       # printer <port> <command> [<field> <value>]
            command = self.printers.setdefault(int(words[1]), {}).setdefault(words[2], {})
            if len(words) > 3:
                command[words[3]] = words[4]
        elif words[0] == 'prvm':                          # prvm <port> <PrvmMap name> <flags> <current> [<value>=<text> ...]
            values = [w.split('=', 1) for w in words[5:]]
            self.prvm.setdefault(int(words[1]), {})[self.prvm_ids[words[2]]] = \
                [int(words[4], 0), [(int(v, 0), t) for v, t in values], int(words[3], 0)]
        elif words[0] == 'prvmtext':                      # prvmtext <port> <PrvmMap name> <flags> <text>
            self.prvm.setdefault(int(words[1]), {})[self.prvm_ids[words[2]]] = [words[4], None, int(words[3], 0)]
        elif words[0] == 'omvar':                         # omvar <port> <OmvarMap name> <value>
            self.omvar.setdefault(int(words[1]), {})[self.omvar_ids[words[2]]] = int(words[3], 0)
        elif words[0] == 'panel':                         # panel <port> <text of a line>
            self.panel.setdefault(int(words[1]), []).append(words[2])
        elif words[0] == 'job':                           # job <port> <job id> <seconds> <sheets> <user data>
            self.jobs.setdefault(int(words[1]), {})[int(words[2])] = [int(w, 0) for w in words[3:5]] + words[5:6]
        else:
            raise ValueError('unknown entry ' + words[0])

    def reload(self):
        """Reads the table again if the file changed (as printer.py does): the printer entries and
        jobs are taken (variables written stay as written) and the alerts for what changed are
        queued for those that registered for them.  Keeps the old table on errors."""
        try:
            st = os.stat(self.table)
            if (st.st_mtime_ns, st.st_size, st.st_ino) == self.stamp:
                return
            new = Device(self.table, self.catalog)
        except (OSError, ValueError) as e:
            warn('table not reloaded: %s' % e)
            return
        with self.lock:
            self.stamp, old_panel, self.panel = new.stamp, self.panel, new.panel
            for number, commands in new.printers.items():
                old, self.printers[number] = self.printers.get(number, {}), commands
                changed = {path for path in set(old) | set(commands) if old.get(path) != commands.get(path)}
                if any(path.startswith('DeviceStatus.') for path in changed):
                    status_alert(self, number)
                for path, bit in (('LexmarkAlert.Extension.Miscellaneous.OptraSC', 0x01),
                                  ('LexmarkAlert.Extension.StorageDevice', 0x08)):
                    if path in changed:
                        self.extension_alert(number, bit, path, commands.get(path, {}))
                if self.panel.get(number) != old_panel.get(number) and number in self.panel_to:
                    self.alert(number, 'LexmarkExtension.FrontPanel.MessageAndAttributes',
                               panel_data(self, number, None, None), self.panel_to[number])
                old_jobs, self.jobs[number] = self.jobs.get(number, {}), new.jobs.get(number, {})
                for job in sorted(set(self.jobs[number]) - set(old_jobs)):
                    self.extension_alert(number, 0x04, 'LexmarkAlert.Extension.JobAccounting',
                                         {'data': job_record(self, number, job)})

    def extension_alert(self, number, bit, path, values):
        """Queues the alert if the printer's ExtensionAlerts registration holds the bit."""
        mask, peer = self.extension.get(number, (0, None))
        if mask & bit:
            self.alert(number, path, values, peer)

    def alert(self, number, path, values, peer):
        """Queues an NPA alert (a Response of Npa.ctl) for the peer, sent by serve_npa."""
        block, head = self.catalog.reply_block(path)
        self.ack = self.ack % 0xFFFF + 1                  # a non-zero ack number marks an alert
        header = bytes([0, 1]) + self.ack.to_bytes(2, 'big') + bytes([0, 1, self.port_root + number, 0, 0, 0, 0])
        self.outbox.append((header + npa_packet(head + write_fields(block['fields'], values)), peer))

    def answer(self, port, npa, peer):
        """The NPA reply to the request packet, or None."""
        if time.monotonic() < self.start:
            return None
        path, node, at = self.catalog.decode_request(npa)
        request, _ = read_fields(node['fields'], npa, at)
        number = port - self.port_root
        where = 'printer' if number in self.printers else 'server'
        handler = HANDLERS.get((where, path))
        with self.lock:
            values = handler(self, number, request, peer) if handler else \
                self.printers.get(number, {}).get(path) if where == 'printer' else None
        if values is None:
            return None
        block, head = self.catalog.reply_block(path)
        return npa_packet(head + write_fields(block['fields'], values))


def npa_packet(body):
    """0xA5, the length after the first 3 bytes, the reply flag 0 (no error), then the body."""
    return bytes([0xA5]) + (len(body) + 1).to_bytes(2, 'big') + b'\x00' + body


# ---- handlers: (device, port number, request fields, sender) -> reply values
def navm_read(device, number, request, peer):
    values, count = {}, 0
    for item in request['variables']:
        key = (item['component'], item['variableId']) + ((item['index'],) if 'index' in item else ())
        if key in device.navm:
            for name, value in dict(item, data=device.navm[key]).items():
                values['count.%d.%s' % (count, name)] = value
            count += 1
    return values


def navm_write(device, number, request, peer):
    for item in request['variables']:
        key = (item['component'], item['variableId']) + ((item['index'],) if 'index' in item else ())
        if key == device.reset_key:                       # NavmMap "Reset": the print server restarts
            warn('print server reset: no answer for %d s' % device.reset_seconds)
            device.start = time.monotonic() + device.reset_seconds
            device.agent.reset(device.reset_seconds)
            continue
        device.navm[key] = item['data']
    return dict(request['variables'][-1], rc=0)


def register_alerts(device, number, request, peer):
    device.alerts_to[number] = peer                       # where this printer's alerts go
    return device.printers[number].get('PrinterConfigurationControl.SelectDeviceStatusAlerts', {})


def status_summary(device, number, request, peer):
    """DeviceStatus.Summary: the table's fields, with the bits of the alert lists that have
    items and of a remote offline."""
    values = dict(device.printers[number].get('DeviceStatus.Summary', {}))
    bits = {'alert1': (('SuppliesAlerts', 1), ('JamAlerts', 2), ('OutputAlerts', 4), ('InputAlerts', 8)),
            'alert2': (('WarningAlerts', 1), ('ServiceRequiredAlerts', 2), ('OperatorInterventionAlerts', 4))}
    for field, lists in bits.items():
        value = int(values.get(field, '0'), 0)
        for name, bit in lists:
            if 'number.0.location' in device.printers[number].get('DeviceStatus.' + name, {}):
                value |= bit
        values[field] = value
    values['status'] = int(values.get('status', '0'), 0) | (1 if number in device.offline else 0)
    return values


def register_extension_alerts(device, number, request, peer):
    device.extension[number] = (request['alert'], peer)    # the mask: which extension alerts, to whom
    return {}


def remote_online_offline(device, number, request, peer):
    """Goes offline or online as asked, and says so in a VariableChangeRemoteOffline alert."""
    state = request['request']
    (device.offline.add if state == 1 else device.offline.discard)(number)
    device.extension_alert(number, 0x02, 'LexmarkAlert.Extension.VariableChangeRemoteOffline', {'state': state})
    status_alert(device, number)
    return {'result': 'Accepted'}


def reset_printer(device, number, request, peer):
    """Back online, as after power-on; a printer resetting does not answer (ResetPrinter expects no reply)."""
    if number in device.offline:
        device.offline.discard(number)
        status_alert(device, number)
    return None


def status_alert(device, number):
    if number in device.alerts_to:                        # its status changed: to who selected status alerts
        device.alert(number, 'DeviceStatus.Summary', status_summary(device, number, None, None), device.alerts_to[number])


def omvar_read(device, number, request, peer):
    values, count = {}, 0
    for item in request['variables']:
        if item['variableId'] in device.omvar.get(number, {}):
            values['count.%d.variableId' % count] = item['variableId']
            values['count.%d.data' % count] = bytes([device.omvar[number][item['variableId']]])
            count += 1
    return values


def omvar_write(device, number, request, peer):
    values = {}
    for n, item in enumerate(request['variables']):
        known = item['variableId'] in device.omvar.get(number, {})
        if known:
            device.omvar[number][item['variableId']] = int.from_bytes(item['data'], 'big')
        values['count.%d.variableId' % n], values['count.%d.returnCode' % n] = item['variableId'], 0 if known else 1
    return values


def text(words):
    data = words.encode('latin-1')
    return len(data).to_bytes(2, 'big') + data


def prvm(device, number, request, op):
    """PrinterVariables Read, Information and Write of byte Settings and of Strings (prvmtext rows)
    (PrvmHandler's layout): each id, its error flag (1: invalid id) and, if 0, its data; a Write
    keeps the value."""
    data = bytearray()
    for item in request['variables']:
        variable = device.prvm.get(number, {}).get(item['id'])
        data += item['id'].to_bytes(2, 'big') + bytes([0 if variable else 1])
        if not variable:
            continue
        if op == 'Write':
            variable[0] = item['data'].decode('latin-1') if variable[1] is None else int.from_bytes(item['data'], 'big')
            data += text(item['data'].decode('latin-1'))
            continue
        current, choices, flags = variable
        if choices is None:                               # a String (command type 0) of at most 32 characters
            string = bytes([0]) + flags.to_bytes(2, 'big') + (32).to_bytes(2, 'big') + text(current)
            name = [n for n, i in device.prvm_ids.items() if i == item['id']][0]
            data += bytes(4) + string if op == 'Read' else text(name) + bytes(4) + text('') + string
            continue
        label = dict(choices).get(current, '')
        if op == 'Read':
            data += bytes(4) + bytes([2]) + flags.to_bytes(2, 'big') + (1).to_bytes(2, 'big') + bytes([current]) + text(label)
        else:
            name = [n for n, i in device.prvm_ids.items() if i == item['id']][0]
            offset = [v for v, _ in choices].index(current) if current in dict(choices) else 0
            data += text(name) + bytes(4) + text('') + bytes([2]) + flags.to_bytes(2, 'big') + (1).to_bytes(2, 'big')
            data += offset.to_bytes(2, 'big') + bytes(2) + len(choices).to_bytes(2, 'big')
            data += b''.join(bytes([v]) + text(t) for v, t in choices)
    return {'version': 1, 'data': bytes(data)}


def summary(device, number, request, peer):
    """DeviceCharacteristics.Summary: the table's fields; the serial number is the printer's PRVM
    "Serial Number" (a prvmtext row), as written."""
    values = dict(device.printers[number].get('DeviceCharacteristics.Summary', {}))
    serial = device.prvm.get(number, {}).get(device.prvm_ids['Serial Number'])
    if serial:
        values['serialNumber'] = serial[0]
    return values


def read_file(device, number, request, peer):
    """SimpleFileIO.Read of the job accounting file on the printer's disk: its job rows, each a UINT16
    length and the job's container (the record of services.jobAccountingFromDisk.FileReader)."""
    data = b''.join(len(c).to_bytes(2, 'big') + c for c in
                    (job_container(device, number, job) for job in sorted(device.jobs.get(number, {}))))
    return {'fileSize': len(data), 'data': data[request['offset']:request['offset'] + request['length']]}


def job_container(device, number, job):
    """The job as a util.Npa container (version 1, ids and sizes of a byte) of the fields of
    _containerParseDataJobAccounting in lexmark.rules: job id, duration in ms, port, user data,
    sheets from input 1."""
    seconds, sheets, user = device.jobs[number][job]

    def node(key, value):
        if isinstance(value, str):
            return bytes([key, 2, len(value)]) + value.encode('latin-1')
        if isinstance(value, int):
            return bytes([key, 1, 4]) + value.to_bytes(4, 'big')
        return bytes([key, 0, len(value), len(value)]) + b''.join(node(k, v) for k, v in value)
    return ((1).to_bytes(2, 'big') + b'P{ID:1,DT:1}C{NE:1,LD:1}D{LD:1}'
            + node(1, [(1, job), (3, seconds * 1000), (5, number), (7, user), (11, [(1, [(1, sheets)])])]))


def panel_data(device, number, request, peer):
    """FrontPanel.MessageAndAttributes as PanelAlertHandler reads it: version 1, panel type,
    rows and columns, the text, its attribute bytes, no LED."""
    lines = device.panel.get(number, [])
    width = max([len(line) for line in lines] + [0])
    data = (1).to_bytes(2, 'big') + bytes(2) + bytes([len(lines), width])
    data += b''.join(line.ljust(width).encode('latin-1') for line in lines) + bytes(len(lines) * width) + bytes(1)
    return {'data': data}


def panel_alerts(device, number, request, peer):
    device.panel_to[number] = peer
    return {}


def panel_alerts_off(device, number, request, peer):
    device.panel_to.pop(number, None)
    return {}


def job_record(device, number, job):
    """A job accounting record as JobAccountingExtensionAlertHandler reads it: one PDL description."""
    seconds, sheets, user = device.jobs[number][job]
    serial = summary(device, number, None, None).get('serialNumber', '').encode('latin-1')
    user = user.encode('latin-1')
    return (bytes([1, 1]) + job.to_bytes(2, 'big') + seconds.to_bytes(2, 'big') + sheets.to_bytes(4, 'big') * 2
            + bytes(4) + bytes(2) + bytes([number]) + bytes([len(user)]) + user + bytes([len(serial)]) + serial
            + bytes(4) + bytes(10) + bytes([1, 0, 0]) + bytes(2) + (1).to_bytes(2, 'big') + bytes(2)
            + (1).to_bytes(2, 'big') + bytes(4))


HANDLERS = {('server', 'LexmarkExtension.%s.%s' % (kind, op)): handler
            for kind in ('AdapterVariables', 'LongAdapterVariables', 'IndexedAdapterVariables')
            for op, handler in (('Read', navm_read), ('Write', navm_write))}
HANDLERS[('printer', 'PrinterConfigurationControl.SelectDeviceStatusAlerts')] = register_alerts
HANDLERS.update({('printer', 'LexmarkExtension.' + path): handler for path, handler in (
    ('ExtensionAlerts', register_extension_alerts), ('ReadWriteVariables.RemoteOnlineOffline', remote_online_offline),
    ('ReadWriteVariables.Read', omvar_read), ('ReadWriteVariables.ReadMultiple', omvar_read),
    ('ReadWriteVariables.Write', omvar_write), ('FrontPanel.MessageAndAttributes', panel_data),
    ('FrontPanel.ChangeAlertWithAttribute.Enable', panel_alerts),
    ('FrontPanel.ChangeAlertWithAttribute.Disable', panel_alerts_off))})
HANDLERS.update({('printer', 'LexmarkExtension.PrinterVariables.' + op): lambda device, number, request, peer, op=op:
                 prvm(device, number, request, op) for op in ('Read', 'Information', 'Write')})
HANDLERS.update({('printer', 'LexmarkExtension.SupplyStatus.' + kind): lambda device, number, request, peer, kind=kind:
                 device.printers[number].get('LexmarkAlert.Extension.Miscellaneous.' + kind) for kind in ('OptraSC', 'OptraColor')})
HANDLERS[('printer', 'LexmarkExtension.SimpleFileIO.Read')] = read_file
HANDLERS[('printer', 'DeviceCharacteristics.Summary')] = summary
HANDLERS[('printer', 'DeviceStatus.Summary')] = status_summary
HANDLERS[('printer', 'PrinterConfigurationControl.ResetPrinter')] = reset_printer


class SnmpAgent(printer.Agent):
    """The printer stand-in's agent on the table's snmp entries (kept in memory)."""

    def __init__(self, objects, verbose):
        self.objects = objects
        super().__init__(None, verbose)

    def reload(self):
        if self.stamp is None:
            self.table, self.stamp = dict(self.objects), 'loaded'
            self.keys = sorted(self.table)


def serve_npa(sock, device, verbose):
    while True:
        data, peer = sock.recvfrom(65535)
        try:
            npa = device.answer(data[2], data[7:], peer)
        except Exception as e:                            # never let one datagram end the stand-in
            warn('dropped request from %s:%d: %r' % (peer[0], peer[1], e))
            continue
        if verbose:
            warn('NPA port %d %s -> %s' % (data[2], data[7:].hex(), npa.hex() if npa else 'no reply'))
        if npa is not None:
            sock.sendto(bytes([0, 1, 0, 0, 0, 0]) + data[2:7] + npa, peer)
        send_alerts(sock, device, verbose)


def send_alerts(sock, device, verbose):
    """Sends the alerts queued (after the reply that raised them)."""
    with device.lock:
        alerts, device.outbox = device.outbox, []
    for alert, peer in alerts:
        if verbose:
            warn('alert to %s:%d: %s' % (peer[0], peer[1], alert.hex()))
        sock.sendto(alert, peer)


def watch_table(sock, device, verbose):
    """Reads the table again when it changes and sends the alerts for what changed."""
    while True:
        time.sleep(1)
        device.reload()
        send_alerts(sock, device, verbose)


def main():
    ap = argparse.ArgumentParser(description='Lexmark print server and printer stand-in on 127.0.0.1')
    ap.add_argument('--table', default=os.path.join(HERE, 'lexmark.table'))
    ap.add_argument('--snmp-port', type=int, default=161)
    ap.add_argument('--npa-port', type=int, default=9300)
    ap.add_argument('--verbose', '-v', action='store_true', help='log every request to stderr')
    ap.add_argument('--reset', type=int, default=3, help='seconds without an answer after a reset')
    args = ap.parse_args()
    try:
        device = Device(args.table, Catalog(os.path.join(RESOURCES, 'commands', 'npaParser', 'Npa.ctl')))
        agent = SnmpAgent(device.snmp, args.verbose)
        rules = open(os.path.join(RESOURCES, 'lexmark.rules'), encoding='utf-8').read()
        device.agent, device.reset_seconds, device.reset_key = agent, args.reset, navm_ids(rules)['Reset'][:2]
        if mfd.attached(rules, device.navm.get(navm_ids(rules)['Adapter Capabilities'][:2], b'')):
            mfd.start(args.table, args.verbose)               # the Macon MFD on UDP 127.0.0.1:6000
        snmp, npa = socket.socket(socket.AF_INET, socket.SOCK_DGRAM), socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        snmp.bind(('127.0.0.1', args.snmp_port))
        npa.bind(('127.0.0.1', args.npa_port))
    except (OSError, ValueError) as e:
        sys.exit('lexmark stand-in: cannot start: %s' % e)
    threading.Thread(target=serve_npa, args=(npa, device, args.verbose), daemon=True).start()
    threading.Thread(target=watch_table, args=(npa, device, args.verbose), daemon=True).start()
    for sig in (signal.SIGTERM, signal.SIGINT):           # also when started in the background
        signal.signal(sig, lambda *_: sys.exit(0))
    print('lexmark stand-in listening on 127.0.0.1:%d,%d' % (args.snmp_port, args.npa_port), flush=True)
    printer.serve(snmp, agent)


if __name__ == '__main__':
    main()
