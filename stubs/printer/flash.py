"""Firmware receiver of the printer stand-in: printer.py loads it with --flash DIR.

It stands in for the firmware download side of a network print server (the
adapter the Flash service updates), which no machine here has.  The server sends
a firmware file in one of two ways (velroVia.FlashRequestTcpip):

  - TFTP (RFC 1350): a write request for the file /dev/flash, octet mode, to
    UDP 127.0.0.1:69; the transfer then runs from a port of its own;
  - for .mf2 files, FTP on TCP 127.0.0.1:21: USER anonymous, PASS, TYPE I,
    PORT (the server connects to the client), STOR /dev/flash/mfd.

The bytes received are kept in DIR/dev_flash or DIR/dev_flash_mfd (the target
path with '/' made '_'), a line "received <n> bytes for <target> into <file>"
is printed, and then done() is called: printer.py resets, i.e. does not answer
SNMP for a moment, as a print server does after a flash.  Standard library only.
"""
import os, socket, struct, sys, threading

BLOCK = 512
WRQ, DATA, ACK, ERROR = 2, 3, 4, 5
TFTP_TARGET, FTP_TARGET = '/dev/flash', '/dev/flash/mfd'


def warn(msg):
    print('printer stand-in: ' + msg, file=sys.stderr, flush=True)


def keep(folder, target, data, done):
    path = os.path.join(folder, target.strip('/').replace('/', '_'))
    with open(path, 'wb') as f:
        f.write(data)
    print('received %d bytes for %s into %s' % (len(data), target, path), flush=True)
    done()


# ---------------------------------------------------------------- TFTP
def tftp_transfer(folder, request, peer, done):
    with socket.socket(socket.AF_INET, socket.SOCK_DGRAM) as sock:
        sock.bind(('127.0.0.1', 0))
        sock.settimeout(10)
        fields = request[2:].split(b'\0')
        if request[:2] != struct.pack('!H', WRQ) or len(fields) < 2 or \
                fields[0].decode('latin-1') != TFTP_TARGET or fields[1].decode('latin-1').lower() != 'octet':
            sock.sendto(struct.pack('!HH', ERROR, 2) + ('only a write of %s in octet mode' % TFTP_TARGET).encode() + b'\0', peer)
            return
        data, block = bytearray(), 0
        sock.sendto(struct.pack('!HH', ACK, 0), peer)
        while True:
            try:
                packet, source = sock.recvfrom(4 + BLOCK)
            except socket.timeout:
                warn('TFTP transfer from %s:%d timed out' % peer)
                return
            if source != peer or len(packet) < 4 or struct.unpack('!H', packet[:2])[0] != DATA:
                continue
            number = struct.unpack('!H', packet[2:4])[0]
            if number == (block + 1) & 0xffff:            # a duplicate is only acknowledged again
                block = number
                data += packet[4:]
                if len(packet) - 4 < BLOCK:
                    keep(folder, TFTP_TARGET, data, done)
                    sock.sendto(struct.pack('!HH', ACK, number), peer)
                    return
            sock.sendto(struct.pack('!HH', ACK, number), peer)


def tftp_server(sock, folder, done):
    while True:
        request, peer = sock.recvfrom(BLOCK)
        threading.Thread(target=tftp_transfer, args=(folder, request, peer, done), daemon=True).start()


# ---------------------------------------------------------------- FTP
def ftp_session(conn, folder, done):
    def reply(text):
        conn.sendall((text + '\r\n').encode('latin-1'))

    with conn:
        reply('220 printer stand-in')
        active = None
        for line in conn.makefile('rb'):
            command, _, arg = line.decode('latin-1').strip().partition(' ')
            command = command.upper()
            if command == 'USER':
                reply('331 any password will do' if arg == 'anonymous' else '530 anonymous only')
            elif command == 'PASS':
                reply('230 logged in')
            elif command == 'TYPE':
                reply('200 type set' if arg.upper() == 'I' else '504 binary (TYPE I) only')
            elif command == 'PORT':
                p = [int(x) for x in arg.split(',')]
                active = ('.'.join(map(str, p[:4])), p[4] * 256 + p[5])
                reply('200 PORT command successful')
            elif command == 'STOR' and arg == FTP_TARGET and active:
                reply('150 receiving')
                data_conn = socket.create_connection(active)
                data = bytearray()
                with data_conn:
                    for chunk in iter(lambda: data_conn.recv(65536), b''):
                        data += chunk
                keep(folder, FTP_TARGET, data, done)
                reply('226 transfer complete')
            elif command == 'STOR':
                reply('553 only STOR %s, after PORT' % FTP_TARGET)
            elif command == 'QUIT':
                reply('221 goodbye')
                break
            else:
                reply('502 not implemented')


def ftp_server(server, folder, done):
    while True:
        conn, _ = server.accept()
        threading.Thread(target=ftp_session, args=(conn, folder, done), daemon=True).start()


def start(folder, done):
    """Binds UDP 127.0.0.1:69 and TCP 127.0.0.1:21 (OSError if it cannot), then serves them in threads."""
    tftp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    tftp.bind(('127.0.0.1', 69))
    ftp = socket.create_server(('127.0.0.1', 21))
    threading.Thread(target=tftp_server, args=(tftp, folder, done), daemon=True).start()
    threading.Thread(target=ftp_server, args=(ftp, folder, done), daemon=True).start()
