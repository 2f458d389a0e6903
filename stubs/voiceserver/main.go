// Stand-in for the voice server, a host program that can't be had here: in memory, it does the
// real work of each command the client library sends.
package main

import (
	"bufio"
	"crypto/rand"
	"crypto/sha1"
	"encoding/base64"
	"flag"
	"fmt"
	"io"
	"log"
	"maps"
	"net"
	"strconv"
	"strings"
	"sync"
	"time"

	"teamspeak/src/main/go/wire"
)

type kv = map[string]string

type conn struct {
	net.Conn
	p kv
}

var (
	mu       sync.Mutex
	clients  = map[string]*conn{}
	channels = map[string]kv{}
	start    = time.Now()
	last     int
	def      = id()
	password = flag.String("password", "", "server password")
	level    = flag.Int("level", 8, "security level of a key")
	files    = map[string][]byte{}
	pending  = map[string]func(net.Conn){}
	filePort string
)

var db, bans, complaints, tokens []kv

func id() string {
	last++
	return strconv.Itoa(last)
}

func main() {
	addr := flag.String("addr", "127.0.0.1:9987", "address")
	flag.Parse()
	channels[def] = kv{"cid": def, "cpid": "0", "channel_order": "0", "channel_name": "Default Channel", "channel_description": ""}
	l, err := net.Listen("tcp", *addr)
	host, _, _ := net.SplitHostPort(*addr)
	fl, err2 := net.Listen("tcp", net.JoinHostPort(host, "0"))
	if err != nil || err2 != nil {
		log.Fatal(err, err2)
	}
	_, filePort, _ = net.SplitHostPort(fl.Addr().String())
	tokens = []kv{{"token": rand.Text(), "token_id1": "6"}}
	fmt.Printf("token %s\nfiles %s\nvoice %s\n", tokens[0]["token"], fl.Addr(), l.Addr())
	go accept(fl, transfer)
	accept(l, func(t net.Conn) { serve(&conn{Conn: t}) })
}

func accept(l net.Listener, f func(net.Conn)) {
	for {
		t, err := l.Accept()
		if err != nil {
			log.Fatal(err)
		}
		go f(t)
	}
}

func transfer(t net.Conn) {
	defer t.Close()
	key := make([]byte, 26)
	io.ReadFull(t, key)
	mu.Lock()
	f := pending[string(key)]
	delete(pending, string(key))
	mu.Unlock()
	if f != nil {
		f(t)
	}
}

func serve(c *conn) {
	s := bufio.NewScanner(c)
	s.Buffer(nil, 1<<24)
	for s.Scan() {
		name, e := wire.Parse(s.Text())
		mu.Lock()
		data, err := handle(c, name, e[0])
		if len(data) > 0 {
			send(c, "", data...)
		}
		id := "1"
		if err == "" {
			id, err = "0", "ok"
		}
		send(c, "error", kv{"id": id, "msg": err})
		mu.Unlock()
	}
	mu.Lock()
	if c.p != nil {
		delete(clients, c.p["clid"])
		notify(nil, "notifyclientleftview", kv{"clid": c.p["clid"]})
	}
	mu.Unlock()
	c.Close()
}

func send(c *conn, name string, e ...kv) { io.WriteString(c, wire.Format(name, e...)+"\n") }

func notify(to func(*conn) bool, name string, e kv) {
	for _, c := range clients {
		if to == nil || to(c) {
			send(c, name, e)
		}
	}
}

func (c *conn) invoker(e kv) kv {
	e["invokerid"], e["invokername"], e["invokeruid"] = c.p["clid"], c.p["client_nickname"], c.p["client_unique_identifier"]
	return e
}

func handle(c *conn, name string, a kv) (r []kv, err string) {
	ch, o, f := channels[a["cid"]], clients[a["clid"]], a["cid"]+a["name"]
	switch {
	case (c.p == nil) != (name == "clientinit"):
		return nil, "invalid command"
	case a["cid"] != "" && ch == nil:
		return nil, "invalid channelID"
	case a["clid"] != "" && o == nil:
		return nil, "invalid clientID"
	}
	others := func(o *conn) bool { return o != c }
	switch name {
	case "clientinit":
		key, now := a["client_key"], time.Now().Unix()
		h := sha1.Sum([]byte(key))
		uid := base64.StdEncoding.EncodeToString(h[:])
		ip, _, _ := net.SplitHostPort(c.RemoteAddr().String())
		hit, _ := split(bans, func(b kv) bool {
			return (b["duration"] == "0" || now < num(b["created"])+num(b["duration"])) && (b["ip"] == ip || b["name"] == a["client_nickname"] || b["uid"] == uid)
		})
		switch {
		case a["client_server_password"] != *password:
			return nil, "invalid server password"
		case wire.Level(key, num(a["client_key_offset"])) < *level:
			return nil, fmt.Sprintf("client security level too low, %d needed", *level)
		case hit != nil:
			return nil, "banned: " + hit[0]["reason"]
		}
		d, _ := split(db, func(e kv) bool { return e["client_unique_identifier"] == uid })
		if d == nil {
			d = []kv{{"cldbid": id(), "client_unique_identifier": uid, "client_created": fmt.Sprint(now)}}
			db = append(db, d[0])
		}
		d[0]["client_nickname"], d[0]["client_lastconnected"] = a["client_nickname"], fmt.Sprint(now)
		d[0]["client_totalconnections"] = fmt.Sprint(num(d[0]["client_totalconnections"]) + 1)
		cid := a["client_default_channel"]
		if ch := channels[cid]; ch == nil || ch["channel_password"] != a["client_default_channel_password"] {
			cid = def
		}
		c.p = kv{"clid": id(), "cid": cid, "client_nickname": a["client_nickname"], "client_unique_identifier": uid, "client_database_id": d[0]["cldbid"]}
		clients[c.p["clid"]] = c
		notify(others, "notifycliententerview", c.p)
		r = []kv{info()}
		r[0]["aclid"] = c.p["clid"]
	case "serverinfo":
		r = []kv{info()}
	case "channellist":
		for _, ch := range channels {
			r = append(r, pub(ch))
		}
	case "clientlist":
		for _, o := range clients {
			r = append(r, o.p)
		}
	case "sendtextmessage":
		e := c.invoker(kv{"targetmode": a["targetmode"], "target": a["target"], "msg": a["msg"]})
		switch t := a["target"]; a["targetmode"] {
		case "1":
			if clients[t] == nil {
				return nil, "invalid clientID"
			}
			send(clients[t], "notifytextmessage", e)
		case "2":
			notify(func(o *conn) bool { return o != c && o.p["cid"] == t }, "notifytextmessage", e)
		case "3":
			notify(others, "notifytextmessage", e)
		default:
			return nil, "invalid target mode"
		}
	case "clientupdate":
		maps.Copy(c.p, a)
		notify(nil, "notifyclientupdated", c.p)
	case "clientfind":
		for _, o := range clients {
			if strings.Contains(o.p["client_nickname"], a["pattern"]) {
				r = append(r, o.p)
			}
		}
	case "clientdbfind":
		r, _ = split(db, func(e kv) bool { return e["cldbid"] == a["cldbid"] })
	case "clientdblist":
		i := min(int(num(a["start"])), len(db))
		r = db[i:min(i+int(num(a["duration"])), len(db))]
	case "banadd":
		bans = append(bans, kv{"banid": id(), "ip": a["ip"], "name": a["name"], "uid": a["uid"], "created": fmt.Sprint(time.Now().Unix()), "duration": a["time"], "reason": a["banreason"]})
	case "banlist":
		r = bans
	case "bandel":
		r, bans = split(bans, func(e kv) bool { return e["banid"] == a["banid"] })
	case "bandelall":
		bans = nil
	case "complainadd":
		complaints = append(complaints, kv{"tcldbid": a["tcldbid"], "fcldbid": c.p["client_database_id"], "fname": c.p["client_nickname"], "message": a["message"], "timestamp": fmt.Sprint(time.Now().Unix())})
	case "complainlist":
		r, _ = split(complaints, func(e kv) bool { return a["tcldbid"] == "" || e["tcldbid"] == a["tcldbid"] })
	case "complaindel":
		r, complaints = split(complaints, func(e kv) bool { return e["tcldbid"] == a["tcldbid"] && e["fcldbid"] == a["fcldbid"] })
	case "tokenlist":
		r = tokens
	case "tokenuse":
		if r, tokens = split(tokens, func(e kv) bool { return e["token"] == a["token"] }); r == nil {
			return nil, "invalid token"
		}
		c.p["client_servergroups"] = r[0]["token_id1"]
	case "channelcreate":
		ch := kv{"cpid": "0", "channel_description": ""}
		maps.Copy(ch, a)
		ch["cid"] = id()
		place(ch, ch["cpid"], tail(ch["cpid"]))
		channels[ch["cid"]] = ch
		notify(nil, "notifychannelcreated", pub(ch))
		r = []kv{{"cid": ch["cid"]}}
	case "channelfind":
		for _, ch := range channels {
			if strings.Contains(ch["channel_name"], a["pattern"]) {
				r = append(r, pub(ch))
			}
		}
	case "channelinfo":
		r = []kv{pub(ch)}
	case "channeledit":
		maps.Copy(ch, a)
		notify(nil, "notifychanneledited", pub(ch))
	case "channelmove":
		place(ch, a["cpid"], a["channel_order"])
		notify(nil, "notifychannelmoved", pub(ch))
	case "channeldelete":
		if ch["cid"] == def {
			return nil, "the default channel stays"
		}
		for _, o := range clients {
			if o.p["cid"] == ch["cid"] && a["force"] != "true" {
				return nil, "channel not empty"
			}
		}
		drop(ch["cid"])
	case "sendvoice":
		notify(func(o *conn) bool { return o != c && o.p["cid"] == c.p["cid"] }, "notifyvoice", kv{"clid": c.p["clid"], "rate": a["rate"], "data": a["data"]})
	case "ftgetfilelist":
		for k, b := range files {
			if strings.HasPrefix(k, a["cid"]+a["path"]) {
				r = append(r, kv{"name": k[len(a["cid"]):], "size": fmt.Sprint(len(b))})
			}
		}
	case "ftinitupload", "ftinitdownload":
		b, ok := files[f]
		key := rand.Text()
		if name == "ftinitupload" {
			if ok && a["overwrite"] != "true" {
				return nil, "file already exists"
			}
			pending[key] = func(t net.Conn) {
				b, _ := io.ReadAll(io.LimitReader(t, num(a["size"])))
				mu.Lock()
				files[f] = b
				mu.Unlock()
			}
		} else if ok {
			a["size"] = fmt.Sprint(len(b))
			pending[key] = func(t net.Conn) { t.Write(b) }
		} else {
			return nil, "file not found"
		}
		r = []kv{{"ftkey": key, "port": filePort, "size": a["size"]}}
	case "ftdeletefile":
		if files[f] == nil {
			return nil, "file not found"
		}
		delete(files, f)
	case "clientpoke":
		send(o, "notifyclientpoke", c.invoker(kv{"msg": a["msg"]}))
	case "clientmove":
		if ch["channel_password"] != "" && ch["channel_password"] != a["cpw"] {
			return nil, "invalid channel password"
		}
		o.move(ch["cid"])
	case "clientkick":
		send(o, "notifykicked", kv{"reasonid": a["reasonid"], "reasonmsg": a["reasonmsg"]})
		if a["reasonid"] == "4" {
			o.move(def)
		} else {
			o.Close()
		}
	case "clientinfo":
		r = []kv{o.p}
	default:
		return nil, "unknown command"
	}
	return
}

func num(s string) int64 {
	n, _ := strconv.ParseInt(s, 10, 64)
	return n
}

func split(l []kv, f func(kv) bool) (in, out []kv) {
	for _, e := range l {
		if f(e) {
			in = append(in, e)
		} else {
			out = append(out, e)
		}
	}
	return
}

func pub(ch kv) kv {
	ch = maps.Clone(ch)
	delete(ch, "channel_password")
	return ch
}

func (c *conn) move(cid string) {
	c.p["cid"] = cid
	notify(nil, "notifyclientmoved", kv{"clid": c.p["clid"], "cid": cid})
}

func below(ch kv) kv {
	for _, o := range channels {
		if o["cpid"] == ch["cpid"] && o["channel_order"] == ch["cid"] {
			return o
		}
	}
	return nil
}

// tail is the last channel under parent, "0" where it has none.
func tail(parent string) string {
	last := "0"
	for _, ch := range channels {
		if ch["cpid"] == parent && below(ch) == nil {
			last = ch["cid"]
		}
	}
	return last
}

// place takes ch out of its siblings' order and puts it under parent, below the channel order.
func place(ch kv, parent, order string) {
	if b := below(ch); b != nil {
		b["channel_order"] = ch["channel_order"]
	}
	for _, o := range channels {
		if o["cpid"] == parent && o["channel_order"] == order && o["cid"] != ch["cid"] {
			o["channel_order"] = ch["cid"]
		}
	}
	ch["cpid"], ch["channel_order"] = parent, order
}

func drop(cid string) {
	for _, o := range clients {
		if o.p["cid"] == cid {
			o.move(def)
		}
	}
	for _, ch := range channels {
		if ch["cpid"] == cid {
			drop(ch["cid"])
		}
	}
	place(channels[cid], "", "")
	delete(channels, cid)
	notify(nil, "notifychanneldeleted", kv{"cid": cid})
}

func info() kv {
	return kv{"virtualserver_name": "Voice Server", "virtualserver_welcomemessage": "Welcome", "virtualserver_clientsonline": fmt.Sprint(len(clients)),
		"virtualserver_channelsonline": fmt.Sprint(len(channels)), "virtualserver_uptime": fmt.Sprint(int(time.Since(start).Seconds()))}
}
