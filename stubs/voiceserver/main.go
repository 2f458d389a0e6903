// Stand-in for the voice server, a host program that can't be had here. It keeps its state in
// memory and does the real work of each command that the client library sends.
package main

import (
	"bufio"
	"crypto/sha1"
	"encoding/base64"
	"flag"
	"fmt"
	"io"
	"log"
	"maps"
	"net"
	"strconv"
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
	server   = kv{"virtualserver_name": "Voice Server", "virtualserver_welcomemessage": "Welcome"}
	start    = time.Now()
	last     int
	def      = id()
	password = flag.String("password", "", "server password")
	level    = flag.Int("level", 8, "security level a client's key needs")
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

func handle(c *conn, name string, a kv) ([]kv, string) {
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
		cid := a["client_default_channel"]
		if ch := channels[cid]; ch == nil || ch["channel_password"] != a["client_default_channel_password"] {
			cid = def
		}
		c.p = kv{"clid": id(), "cid": cid, "client_nickname": a["client_nickname"], "client_unique_identifier": uid}
		clients[c.p["clid"]] = c
		notify(others, "notifycliententerview", c.p)
		r := info()
		r["aclid"] = c.p["clid"]
		return []kv{r}, ""
	case "serverinfo":
		return []kv{info()}, ""
	case "channellist":
		var r []kv
		for _, ch := range channels {
			ch = maps.Clone(ch)
			delete(ch, "channel_password")
			r = append(r, ch)
		}
		return r, ""
	case "clientlist":
		var r []kv
		for _, o := range clients {
			r = append(r, o.p)
		}
		return r, ""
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
	case "clientpoke":
		if clients[a["clid"]] == nil {
			return nil, "invalid clientID"
		}
		send(clients[a["clid"]], "notifyclientpoke", c.invoker(kv{"msg": a["msg"]}))
	case "clientupdate":
		maps.Copy(c.p, a)
		notify(nil, "notifyclientupdated", c.p)
	default:
		return nil, "unknown command"
	}
	return nil, ""
}

func info() kv {
	r := maps.Clone(server)
	r["virtualserver_clientsonline"] = strconv.Itoa(len(clients))
	r["virtualserver_channelsonline"] = strconv.Itoa(len(channels))
	r["virtualserver_uptime"] = strconv.Itoa(int(time.Since(start).Seconds()))
	return r
}
