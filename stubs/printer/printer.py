#!/usr/bin/env python3
"""Printer stand-in: a minimal SNMPv1 agent that plays one network printer on UDP 127.0.0.1.

It is used because no real network printer is reachable here (tests, CI, developers).
It serves the objects listed in printer.table (next to this script, or --table PATH):
GetRequest, GetNextRequest and SetRequest are answered with a GetResponse, SNMPv1 rules
(noSuchName + error-index, request varbinds echoed), any community is accepted.
The table is re-read whenever the file changes, so editing it changes the printer's state;
SETs live only in memory until the next reload.  sysUpTime is computed from the start time.
With --flash DIR it also receives firmware as a print server does (flash.py: TFTP on UDP
127.0.0.1:69, FTP on TCP 127.0.0.1:21), keeps it in DIR and then resets: it does not answer
SNMP for --reset seconds (default 5) and its sysUpTime starts again.

    python3 stubs/printer/printer.py [--port 161] [--table PATH] [--verbose] [--flash DIR [--reset S]]

Standard library only.  Prints "printer stand-in listening on 127.0.0.1:<port>" once bound.
"""
import argparse, bisect, ipaddress, os, signal, socket, sys, time

SYS_UPTIME = (1, 3, 6, 1, 2, 1, 1, 3, 0)
INT, STR, OID, IPADDR, COUNTER, GAUGE, TICKS = 0x02, 0x04, 0x06, 0x40, 0x41, 0x42, 0x43
TYPES = {'integer': INT, 'string': STR, 'hexstring': STR, 'oid': OID, 'ipaddress': IPADDR,
         'counter': COUNTER, 'gauge': GAUGE, 'timeticks': TICKS}
UNSIGNED = (COUNTER, GAUGE, TICKS)
NO_ERROR, NO_SUCH_NAME, BAD_VALUE = 0, 2, 3


def warn(msg):
    print('printer stand-in: ' + msg, file=sys.stderr, flush=True)


# ---------------------------------------------------------------- BER
def tlv(tag, body):
    n = len(body)
    if n < 0x80:
        head = bytes([n])
    elif n < 0x100:
        head = bytes([0x81, n])
    else:                                 # the server decodes 0x81 and 0x82 long forms only
        head = bytes([0x82]) + n.to_bytes(2, 'big')
    return bytes([tag]) + head + body


def read_tlv(buf, pos):
    """Returns (tag, body, raw TLV bytes, position after it); raises ValueError if malformed."""
    if pos + 2 > len(buf):
        raise ValueError('truncated TLV')
    tag, n, p = buf[pos], buf[pos + 1], pos + 2
    if n & 0x80:                          # long form: n & 0x7f length bytes follow
        k = n & 0x7f
        if k == 0 or k > 4 or p + k > len(buf):
            raise ValueError('bad length')
        n, p = int.from_bytes(buf[p:p + k], 'big'), p + k
    if p + n > len(buf):
        raise ValueError('truncated value')
    return tag, buf[p:p + n], buf[pos:p + n], p + n


def read_seq(body):
    items, pos = [], 0
    while pos < len(body):
        tag, val, raw, pos = read_tlv(body, pos)
        items.append((tag, val, raw))
    return items


def enc_int(v, tag=INT):
    return tlv(tag, v.to_bytes((v if v >= 0 else ~v).bit_length() // 8 + 1, 'big', signed=True))


def enc_oid(oid):
    body = bytearray()
    for sub in [oid[0] * 40 + oid[1]] + list(oid[2:]) if len(oid) > 1 else list(oid):
        chunk = [sub & 0x7f]
        while sub > 0x7f:
            sub >>= 7
            chunk.append(0x80 | (sub & 0x7f))
        body += bytes(reversed(chunk))
    return tlv(OID, bytes(body))


def dec_oid(body):
    subs, cur = [], 0
    for b in body:
        cur = (cur << 7) | (b & 0x7f)
        if not b & 0x80:
            subs.append(cur)
            cur = 0
    if not subs:
        return ()
    first = min(2, subs[0] // 40)
    return (first, subs[0] - 40 * first) + tuple(subs[1:])


def enc_value(tag, v):
    if tag == INT or tag in UNSIGNED:
        return enc_int(v, tag)
    return enc_oid(v) if tag == OID else tlv(tag, v)


# ---------------------------------------------------------------- the table file
def parse_oid(text):
    return tuple(int(x) for x in text.strip('.').split('.'))


def parse_value(kind, text):
    tag = TYPES[kind]
    if kind == 'string':
        return tag, b'' if text == '""' else text.encode('utf-8')
    if kind == 'hexstring':
        return tag, bytes.fromhex(text.replace(':', '').replace('-', '').replace(' ', ''))
    if kind == 'oid':
        return tag, parse_oid(text)
    if kind == 'ipaddress':
        return tag, ipaddress.IPv4Address(text).packed
    v = int(text, 0)
    lo, hi = (0, 2**32 - 1) if tag in UNSIGNED else (-2**31, 2**31 - 1)
    if not lo <= v <= hi:
        raise ValueError('%d out of range' % v)
    return tag, v


def load_table(path):
    table = {}
    with open(path, encoding='utf-8') as f:
        for no, line in enumerate(f, 1):
            line = line.strip()
            if not line or line.startswith('#'):
                continue
            parts = line.split(None, 2)
            try:
                if len(parts) < 2 or parts[1] not in TYPES:
                    raise ValueError('expected "<oid> <type> <value>"')
                table[parse_oid(parts[0])] = list(parse_value(parts[1], parts[2] if len(parts) > 2 else ''))
            except ValueError as e:
                raise ValueError('%s:%d: %s' % (path, no, e))
    return table


class Agent:
    def __init__(self, path, verbose=False):
        self.path, self.verbose, self.start, self.stamp = path, verbose, time.monotonic(), None
        self.reload()

    def reset(self, seconds):
        """Stops answering for the given seconds, then starts again (sysUpTime from then)."""
        self.start = time.monotonic() + seconds

    def reload(self):
        """Re-reads the table if the file changed (mtime, size or inode); keeps the old one on errors."""
        try:
            st = os.stat(self.path)
            stamp = (st.st_mtime_ns, st.st_size, st.st_ino)
            if stamp == self.stamp:
                return
            table = load_table(self.path)
        except (OSError, ValueError) as e:
            if self.stamp is None:
                raise
            warn('table not reloaded: %s' % e)
            return
        self.table, self.keys, self.stamp = table, sorted(table), stamp
        if self.verbose:
            warn('loaded %d objects from %s' % (len(table), self.path))

    def value(self, oid):
        tag, v = self.table[oid]
        if oid == SYS_UPTIME:
            v = int((time.monotonic() - self.start) * 100) & 0xffffffff
        return enc_value(tag, v)

    def set_value(self, oid, tag, body):
        """Checks a SET value against the existing entry's type; returns the new value or raises ValueError."""
        old = self.table[oid][0]
        ints = (INT,) + UNSIGNED
        if old in ints and tag in ints:
            v = int.from_bytes(body, 'big', signed=(tag == INT))
            return parse_value({INT: 'integer'}.get(old, 'counter'), str(v))[1]
        if old == tag == STR:
            return bytes(body)
        if old == tag == OID:
            return dec_oid(body)
        if old == tag == IPADDR and len(body) == 4:
            return bytes(body)
        raise ValueError('type mismatch')

    def handle(self, data):
        """Returns the reply datagram for one request, or None to drop it."""
        tag, body, _, _ = read_tlv(data, 0)
        msg = read_seq(body) if tag == 0x30 else []
        if len(msg) != 3 or msg[0][0] != INT or msg[1][0] != STR or msg[0][1] != b'\x00':
            return None                                   # not SNMPv1
        pdu_tag, pdu = msg[2][0], read_seq(msg[2][1])
        if pdu_tag not in (0xA0, 0xA1, 0xA3) or len(pdu) != 4 or pdu[0][0] != INT or pdu[3][0] != 0x30:
            return None
        binds = []
        for vtag, vb, _ in read_seq(pdu[3][1]):
            parts = read_seq(vb)
            if vtag != 0x30 or len(parts) != 2 or parts[0][0] != OID:
                return None
            binds.append((dec_oid(parts[0][1]), parts[1][0], parts[1][1]))
        self.reload()
        status, index, out, updates = NO_ERROR, 0, [], []
        for i, (oid, vtag, vbody) in enumerate(binds, 1):
            if pdu_tag == 0xA1:                           # GETNEXT: first object strictly after oid
                k = bisect.bisect_right(self.keys, oid)
                oid = self.keys[k] if k < len(self.keys) else None
            if oid not in self.table:
                status = NO_SUCH_NAME
            elif pdu_tag == 0xA3:
                try:
                    updates.append((oid, self.set_value(oid, vtag, vbody)))
                except ValueError:
                    status = BAD_VALUE
            if status:
                index = i
                break
            out.append(oid)
        if status == NO_ERROR:
            for oid, v in updates:                        # SET is all or nothing
                self.table[oid][1] = v
            vbl = tlv(0x30, b''.join(tlv(0x30, enc_oid(o) + self.value(o)) for o in out))
        else:
            vbl = pdu[3][2]                               # the request varbinds, unchanged
        if self.verbose:
            warn('%s %s -> status %d index %d' % ({0xA0: 'GET', 0xA1: 'GETNEXT', 0xA3: 'SET'}[pdu_tag],
                 ' '.join('.'.join(map(str, b[0])) for b in binds), status, index))
        reply = tlv(0xA2, pdu[0][2] + enc_int(status) + enc_int(index) + vbl)
        return tlv(0x30, msg[0][2] + msg[1][2] + reply)


def main():
    ap = argparse.ArgumentParser(description='SNMPv1 printer stand-in on 127.0.0.1')
    ap.add_argument('--port', type=int, default=161)
    ap.add_argument('--table', default=os.path.join(os.path.dirname(os.path.abspath(__file__)), 'printer.table'))
    ap.add_argument('--verbose', '-v', action='store_true', help='log every request to stderr')
    ap.add_argument('--flash', metavar='DIR', help='receive firmware by TFTP (UDP 69) and FTP (TCP 21) into DIR')
    ap.add_argument('--reset', type=float, default=5, help='seconds without SNMP after a firmware download')
    args = ap.parse_args()
    try:
        agent = Agent(args.table, args.verbose)
        sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        sock.bind(('127.0.0.1', args.port))
        if args.flash:
            import flash
            flash.start(args.flash, lambda: agent.reset(args.reset))
    except (OSError, ValueError) as e:
        sys.exit('printer stand-in: cannot start: %s' % e)
    for sig in (signal.SIGTERM, signal.SIGINT):           # also when started in the background (SIGINT ignored)
        signal.signal(sig, lambda *_: sys.exit(0))
    print('printer stand-in listening on 127.0.0.1:%d' % args.port, flush=True)
    serve(sock, agent)


def serve(sock, agent):
    """Answers the SNMP requests on the socket (also stubs/lexmark/lexmark.py's) until ended."""
    try:
        while True:
            data, peer = sock.recvfrom(65535)
            if time.monotonic() < agent.start:                # resetting after a firmware download
                continue
            try:
                reply = agent.handle(data)
            except Exception as e:                        # never let one datagram end the agent
                warn('dropped malformed request from %s:%d: %s' % (peer[0], peer[1], e))
                continue
            if reply is None:
                continue
            sock.sendto(reply, peer)
    finally:
        sock.close()


if __name__ == '__main__':
    main()
