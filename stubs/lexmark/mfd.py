"""Macon MFD stand-in: the XML side of a Macon MFD attached to the Lexmark stand-in's print
server (lexmark.py starts it when the table's "Adapter Capabilities" holds the NavmData bits
"Macon MFD Attached" and "XMLNT Supported"), because no such device is reachable here.
It is not a device rebuilt: it answers what the server's code asks, from the mfd rows of
lexmark.table (mfd <objName> <attribName> [<path>] <value>).

- XMLNT over UDP 127.0.0.1:6000.  A packet: a 12-byte header (version 2, type, more-packets
  bit, 0, 0 0, sequence, request id, channel id), then XML.  A request (type 0) is acked
  (type 3: its header echoed), then answered in one response packet (type 1) with
  <response><element></response> (the element as commands.MaconXmlSerializer reads it:
  ListElem, MapElem with <child name="...">, BooleanElem, IntegerElem, StringElem).
- getAttribute(objName, attribName) answers the attribute from the rows; addObserver and
  removeObserver (objName, event: an attribute name) make the sender an observer of it.
- The rows are read again when the file changes (checked every second and on each request);
  an observed attribute that changed is sent to its observers as an alert (type 2) holding
  <method name="event"><arg name="event">attribute</arg><arg name="data">element</arg></method>.
  The server's acks (types 3 and 4) are not answered.

Standard library only.
"""
import os, re, shlex, socket, sys, threading, time
import xml.etree.ElementTree as ET
from xml.sax.saxutils import escape, quoteattr


def warn(msg):
    print('mfd stand-in: ' + msg, file=sys.stderr, flush=True)


def attached(rules, capabilities):
    """Whether the print server's Adapter Capabilities (bytes) hold both NavmData bits."""
    bits = sum(int(re.search(r'"%s" = (\d+)' % name, rules).group(1)) for name in ('Macon MFD Attached', 'XMLNT Supported'))
    return int.from_bytes(capabilities, 'big') & bits == bits


def element(value):
    """The XML of a row's value, or of a tree of them (a dict by path part)."""
    if isinstance(value, dict):
        if all(k.isdigit() for k in value):
            return '<ListElem>%s</ListElem>' % ''.join(element(value[k]) for k in sorted(value, key=int))
        return '<MapElem>%s</MapElem>' % ''.join('<child name=%s>%s</child>' % (quoteattr(k), element(v))
                                                 for k, v in value.items())
    kind = 'BooleanElem' if value in ('true', 'false') else \
        'IntegerElem' if value.lstrip('-').isdigit() else 'StringElem'
    return '<%s>%s</%s>' % (kind, escape(value), kind)


def load(path):
    """The mfd rows: (objName, attribName) -> the XML of its element."""
    attributes = {}
    with open(path, encoding='utf-8') as f:
        for line in f:
            words = shlex.split(line, comments=True)
            if not words or words[0] != 'mfd':
                continue
            key, parts, value = tuple(words[1:3]), (words[3].split('.') if len(words) > 4 else []), words[-1]
            if not parts:
                attributes[key] = value
                continue
            node = attributes.setdefault(key, {})
            for part in parts[:-1]:
                node = node.setdefault(part, {})
            node[parts[-1]] = value
    return {key: element(value) for key, value in attributes.items()}


class Mfd:
    def __init__(self, path, verbose):
        self.path, self.verbose, self.lock = path, verbose, threading.Lock()
        self.stamp, self.attributes, self.observers = None, {}, {}    # (objName, attribName) -> peers
        self.reload()

    def reload(self):
        """Reads the rows again if the file changed; alerts the observers of what changed."""
        with self.lock:
            try:
                st = os.stat(self.path)
                if (st.st_mtime_ns, st.st_size, st.st_ino) == self.stamp:
                    return
                old, self.attributes = self.attributes, load(self.path)
                self.stamp = (st.st_mtime_ns, st.st_size, st.st_ino)
            except (OSError, ValueError) as e:
                warn('table not reloaded: %s' % e)
                return
            for key, peers in self.observers.items():
                if old.get(key) != self.attributes.get(key) and key in self.attributes:
                    xml = '<method name="event"><arg name="event">%s</arg><arg name="data">%s</arg></method>' \
                          % (escape(key[1]), self.attributes[key])
                    for peer in peers:
                        self.send(bytes([2, 2, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0]), xml, peer)

    def send(self, header, xml, peer):
        if self.verbose:
            warn('to %s:%d: %s' % (peer[0], peer[1], xml))
        self.sock.sendto(header + xml.encode('utf-8'), peer)

    def answer(self, request, peer):
        """The XML answering the request's XML."""
        method = ET.fromstring(request)
        args = {arg.get('name'): arg.text for arg in method.findall('arg')}
        name = method.get('name')
        if name == 'getAttribute':
            key = (args.get('objName'), args.get('attribName'))
        elif name in ('addObserver', 'removeObserver'):
            key = (args.get('objName'), args.get('event'))
            peers = self.observers.setdefault(key, set())
            (peers.add if name == 'addObserver' else peers.discard)(peer)
            return '<response><NullElem></NullElem></response>'
        else:
            key = None
        if key not in self.attributes:
            return '<exception><StringElem>%s</StringElem></exception>' % escape('%s not supported: %s' % (name, args))
        return '<response>%s</response>' % self.attributes[key]

    def serve(self):
        while True:
            data, peer = self.sock.recvfrom(65535)
            if len(data) < 12 or data[1] != 0:               # the server's acks
                continue
            if self.verbose:
                warn('from %s:%d: %s' % (peer[0], peer[1], data[12:].decode('utf-8', 'replace')))
            self.reload()
            with self.lock:
                try:
                    xml = self.answer(data[12:], peer)
                except Exception as e:                        # never let one datagram end the stand-in
                    warn('dropped request from %s:%d: %r' % (peer[0], peer[1], e))
                    continue
                self.sock.sendto(data[:1] + bytes([3]) + data[2:12], peer)
                self.send(bytes([2, 1, 0, 0, 0, 0, 0, 0]) + data[8:12], xml, peer)

    def watch(self):
        while True:
            time.sleep(1)
            self.reload()


def start(path, verbose=False):
    """Binds UDP 127.0.0.1:6000 and answers there, and watches the table, in daemon threads."""
    mfd = Mfd(path, verbose)
    mfd.sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    mfd.sock.bind(('127.0.0.1', 6000))
    for run in (mfd.serve, mfd.watch):
        threading.Thread(target=run, daemon=True).start()
    return mfd
