// Stand-in for the voice server, a host program that can't be had here. It keeps its state in
// memory and does the real work of each command that the client library sends.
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
	mu                           sync.Mutex
	clients                      = map[string]*conn{}
	channels                     = map[string]kv{}
	server                       = kv{"virtualserver_name": "Voice Server", "virtualserver_welcomemessage": "Welcome"}
	start                        = time.Now()
	last                         int
	def                          = id()
	password                     = flag.String("password", "", "server password")
	level                        = flag.Int("level", 8, "security level a client's key needs")
	db, bans, complaints, tokens []kv
)

func id() string {
	last++
	return strconv.Itoa(last)
}

func main() {
	addr := flag.String("addr", "127.0.0.1:9987", "address to listen on")
	flag.Parse()
	channels[def] = kv{"cid": def, "cpid": "0", "channel_order": "0", "channel_name": "Default Channel", "channel_description": ""}
	l, err := net.Listen("tcp", *addr)
	if err != nil {
		log.Fatal(err)
	}
	key := make([]byte, 15)
	rand.Read(key)
	tokens = []kv{{"token": base64.StdEncoding.EncodeToString(key), "token_type": "0", "token_id1": "6"}}
	fmt.Println("token", tokens[0]["token"])
	fmt.Println("voice", l.Addr())
	for {
		c, err := l.Accept()
		if err != nil {
			log.Fatal(err)
		}
		go serve(&conn{Conn: c})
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
		if err == "" {
			send(c, "error", kv{"id": "0", "msg": "ok"})
		} else {
			send(c, "error", kv{"id": "1", "msg": err})
		}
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

// notify sends an event to each client that to accepts, to all where to is nil.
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
	if (c.p == nil) != (name == "clientinit") {
		return nil, "invalid command"
	}
	others := func(o *conn) bool { return o != c }
	switch name {
	case "clientinit":
		key := a["client_key"]
		off, _ := strconv.ParseInt(a["client_key_offset"], 10, 64)
		h := sha1.Sum([]byte(key))
		uid := base64.StdEncoding.EncodeToString(h[:])
		switch {
		case a["client_server_password"] != *password:
			return nil, "invalid server password"
		case wire.Level(key, off) < *level:
			return nil, fmt.Sprintf("client security level too low, %d needed", *level)
		}
		now := time.Now().Unix()
		ip, _, _ := net.SplitHostPort(c.RemoteAddr().String())
		if hit, _ := split(bans, func(b kv) bool {
			t, _ := strconv.ParseInt(b["created"], 10, 64)
			d, _ := strconv.ParseInt(b["duration"], 10, 64)
			return (d == 0 || now < t+d) && (b["ip"] == ip || b["name"] == a["client_nickname"] || b["uid"] == uid)
		}); hit != nil {
			return nil, "banned: " + hit[0]["reason"]
		}
		d, _ := split(db, func(e kv) bool { return e["client_unique_identifier"] == uid })
		if d == nil {
			d = []kv{{"cldbid": id(), "client_unique_identifier": uid, "client_created": fmt.Sprint(now), "client_totalconnections": "0"}}
			db = append(db, d[0])
		}
		n, _ := strconv.Atoi(d[0]["client_totalconnections"])
		d[0]["client_nickname"], d[0]["client_lastconnected"], d[0]["client_totalconnections"] = a["client_nickname"], fmt.Sprint(now), strconv.Itoa(n+1)
		cid := a["client_default_channel"]
		if ch := channels[cid]; ch == nil || ch["channel_password"] != a["client_default_channel_password"] {
			cid = def
		}
		c.p = kv{"clid": id(), "cid": cid, "client_nickname": a["client_nickname"], "client_unique_identifier": uid, "client_database_id": d[0]["cldbid"], "client_servergroups": "8"}
		clients[c.p["clid"]] = c
		notify(others, "notifycliententerview", c.p)
		r = []kv{info()}
		r[0]["aclid"] = c.p["clid"]
		return
	case "serverinfo":
		return []kv{info()}, ""
	case "channellist":
		for _, ch := range channels {
			r = append(r, pub(ch))
		}
		return
	case "clientlist":
		for _, o := range clients {
			r = append(r, o.p)
		}
		return
	case "sendtextmessage":
		e := c.invoker(kv{"targetmode": a["targetmode"], "target": a["target"], "msg": a["msg"]})
		switch a["targetmode"] {
		case "1":
			if clients[a["target"]] == nil {
				return nil, "invalid clientID"
			}
			send(clients[a["target"]], "notifytextmessage", e)
		case "2":
			notify(func(o *conn) bool { return o != c && o.p["cid"] == a["target"] }, "notifytextmessage", e)
		case "3":
			notify(others, "notifytextmessage", e)
		default:
			return nil, "invalid target mode"
		}
		return
	case "clientupdate":
		maps.Copy(c.p, a)
		notify(nil, "notifyclientupdated", c.p)
		return
	case "clientfind":
		for _, o := range clients {
			if strings.Contains(o.p["client_nickname"], a["pattern"]) {
				r = append(r, kv{"clid": o.p["clid"], "client_nickname": o.p["client_nickname"]})
			}
		}
		return
	case "clientdbfind":
		r, _ = split(db, func(e kv) bool { return e["cldbid"] == a["cldbid"] })
		return
	case "clientdblist":
		i, _ := strconv.Atoi(a["start"])
		n, _ := strconv.Atoi(a["duration"])
		r = db[min(i, len(db)):min(i+n, len(db))]
		return
	case "banadd":
		bans = append(bans, kv{"banid": id(), "ip": a["ip"], "name": a["name"], "uid": a["uid"], "created": fmt.Sprint(time.Now().Unix()), "duration": a["time"], "reason": a["banreason"]})
		return
	case "banlist":
		return bans, ""
	case "bandel":
		r, bans = split(bans, func(e kv) bool { return e["banid"] == a["banid"] })
		return
	case "bandelall":
		bans = nil
		return
	case "complainadd":
		complaints = append(complaints, kv{"tcldbid": a["tcldbid"], "fcldbid": c.p["client_database_id"], "fname": c.p["client_nickname"], "message": a["message"], "timestamp": fmt.Sprint(time.Now().Unix())})
		return
	case "complainlist":
		r, _ = split(complaints, func(e kv) bool { return a["tcldbid"] == "" || e["tcldbid"] == a["tcldbid"] })
		return
	case "complaindel":
		r, complaints = split(complaints, func(e kv) bool { return e["tcldbid"] == a["tcldbid"] && e["fcldbid"] == a["fcldbid"] })
		return
	case "tokenlist":
		return tokens, ""
	case "tokenuse":
		if r, tokens = split(tokens, func(e kv) bool { return e["token"] == a["token"] }); r == nil {
			return nil, "invalid token"
		}
		c.p["client_servergroups"] = r[0]["token_id1"]
		return
	case "channelcreate":
		ch := kv{"cpid": "0", "channel_description": ""}
		maps.Copy(ch, a)
		ch["cid"] = id()
		place(ch, ch["cpid"], tail(ch["cpid"]))
		channels[ch["cid"]] = ch
		notify(nil, "notifychannelcreated", pub(ch))
		return []kv{{"cid": ch["cid"]}}, ""
	case "channelfind":
		for _, ch := range channels {
			if strings.Contains(ch["channel_name"], a["pattern"]) {
				r = append(r, kv{"cid": ch["cid"], "channel_name": ch["channel_name"]})
			}
		}
		return
	}
	if a["cid"] != "" && channels[a["cid"]] == nil {
		return nil, "invalid channelID"
	}
	ch := channels[a["cid"]]
	switch name {
	case "channelinfo":
		return []kv{pub(ch)}, ""
	case "channeledit":
		maps.Copy(ch, a)
		notify(nil, "notifychanneledited", pub(ch))
		return
	case "channelmove":
		place(ch, a["cpid"], a["channel_order"])
		notify(nil, "notifychannelmoved", pub(ch))
		return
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
		return
	}
	o := clients[a["clid"]]
	if o == nil {
		return nil, "invalid clientID"
	}
	switch name {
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

// split returns the entries of l that f accepts, and the others.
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

// below is the sibling right under ch.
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

// drop deletes a channel and its subchannels, moving their clients to the default channel.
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
	r := maps.Clone(server)
	r["virtualserver_clientsonline"] = strconv.Itoa(len(clients))
	r["virtualserver_channelsonline"] = strconv.Itoa(len(channels))
	r["virtualserver_uptime"] = strconv.Itoa(int(time.Since(start).Seconds()))
	return r
}
