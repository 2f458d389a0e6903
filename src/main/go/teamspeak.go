// Package teamspeak is the client library behind the Java API in src/main/java/teamspeak.
package teamspeak

import (
	"bufio"
	"crypto/ecdsa"
	"crypto/elliptic"
	"crypto/rand"
	"crypto/x509"
	"encoding/base64"
	"encoding/json"
	"errors"
	"fmt"
	"io"
	"maps"
	"net"
	"slices"
	"strconv"
	"strings"
	"sync"

	"teamspeak/src/main/go/wire"
)

type Channel struct{ ID, Name, ParentID, Description string }

type Client struct {
	ID                       int64
	Nickname, UID, ChannelID string
	IsSelf                   bool
}

type PokeEvent struct {
	InvokerID                        int64
	InvokerName, InvokerUID, Message string
}

type TextMsg struct {
	InvokerName, InvokerUID, Message string
	TargetMode                       int64
	TargetID                         string
}

type EventCallback interface {
	OnClientMoved(clientID int64, newChannelID string)
	OnClientEnter(client *Client)
	OnClientLeave(clientID int64, newChannelID string)
	OnMixedVoicePCM(raw48kStereo []byte)
	OnVoiceData(speakerClientID int64, pcm16 []byte, sampleRate, channels int64, whisper bool)
	OnTextMessage(msg *TextMsg)
	OnPoked(msg *PokeEvent)
	OnKicked(msg string)
	OnClientSpeaking(clientID int64, speaking bool)
	OnConnected()
	OnDisconnected(msg string)
}

type kv = map[string]string

type reply struct {
	data []kv
	err  error
}

// TSClient is one connection; its zero value is an unconnected client.
type TSClient struct {
	mu, cmd sync.Mutex
	conn    net.Conn
	rep     chan reply
	ev      chan func()
	cb      EventCallback
	id      int64
	sync    string
	chans   map[string]*Channel
	clients map[int64]*Client
}

func NewClient() *TSClient { return &TSClient{} }

func GenerateIdentity(securityLevel int64) string {
	k, _ := ecdsa.GenerateKey(elliptic.P256(), rand.Reader)
	der, _ := x509.MarshalPKIXPublicKey(&k.PublicKey)
	pub := base64.StdEncoding.EncodeToString(der)
	off := int64(0)
	for int64(wire.Level(pub, off)) < securityLevel {
		off++
	}
	priv, _ := x509.MarshalECPrivateKey(k)
	return strconv.FormatInt(off, 10) + "V" + base64.StdEncoding.EncodeToString(priv)
}

func (c *TSClient) Connect(address, nickname, serverPassword, defaultChannel, channelPassword string, cb EventCallback) string {
	return c.ConnectWithIdentity(address, nickname, serverPassword, defaultChannel, channelPassword, GenerateIdentity(8), cb)
}

func (c *TSClient) ConnectWithIdentity(address, nickname, serverPassword, defaultChannel, channelPassword, identity string, cb EventCallback) string {
	off, key, _ := strings.Cut(identity, "V")
	der, _ := base64.StdEncoding.DecodeString(key)
	k, err := x509.ParseECPrivateKey(der)
	if err != nil {
		return "invalid identity: " + err.Error()
	}
	pub, _ := x509.MarshalPKIXPublicKey(&k.PublicKey)
	conn, err := net.Dial("tcp", address)
	if err != nil {
		return err.Error()
	}
	ev := make(chan func(), 4096)
	c.mu.Lock()
	c.conn, c.rep, c.ev, c.cb, c.chans, c.clients = conn, make(chan reply), ev, cb, map[string]*Channel{}, map[int64]*Client{}
	go c.read(conn, c.rep, ev)
	c.mu.Unlock()
	r, err := c.query("clientinit", kv{"client_nickname": nickname, "client_server_password": serverPassword, "client_default_channel": defaultChannel,
		"client_default_channel_password": channelPassword, "client_key": base64.StdEncoding.EncodeToString(pub), "client_key_offset": off})
	var chans, cls []kv
	if err == nil {
		c.mu.Lock()
		c.id, _ = strconv.ParseInt(r[0]["aclid"], 10, 64)
		c.mu.Unlock()
		if chans, err = c.query("channellist", nil); err == nil {
			cls, err = c.query("clientlist", nil)
		}
	}
	if err != nil {
		c.mu.Lock()
		c.conn, c.id = nil, 0
		c.mu.Unlock()
		conn.Close()
		return err.Error()
	}
	var sync struct {
		Server   kv         `json:"server"`
		Channels []*Channel `json:"channels"`
		Clients  []*Client  `json:"clients"`
	}
	sync.Server = r[0]
	c.mu.Lock()
	for _, e := range chans {
		sync.Channels = append(sync.Channels, channelOf(e))
		c.chans[e["cid"]] = channelOf(e)
	}
	for _, e := range cls {
		x := c.clientOf(e)
		sync.Clients = append(sync.Clients, x)
		c.clients[x.ID] = c.clientOf(e)
	}
	c.sync = js(sync, nil)
	c.mu.Unlock()
	for _, x := range sync.Clients {
		ev <- func() { cb.OnClientEnter(x) }
	}
	ev <- cb.OnConnected
	return ""
}

func channelOf(e kv) *Channel {
	return &Channel{e["cid"], e["channel_name"], e["cpid"], e["channel_description"]}
}

func (c *TSClient) clientOf(e kv) *Client {
	id, _ := strconv.ParseInt(e["clid"], 10, 64)
	return &Client{id, e["client_nickname"], e["client_unique_identifier"], e["cid"], id == c.id}
}

// read takes the server's lines: replies go to the waiting command, events to the event goroutine.
func (c *TSClient) read(conn net.Conn, rep chan reply, ev chan func()) {
	go func() {
		for f := <-ev; f != nil; f = <-ev {
			f()
		}
	}()
	s := bufio.NewScanner(conn)
	s.Buffer(nil, 1<<24)
	var data []kv
	for s.Scan() {
		name, e := wire.Parse(s.Text())
		switch {
		case strings.HasPrefix(name, "notify"):
			ev <- func() { c.event(name, e[0]) }
		case name == "error":
			var err error
			if e[0]["id"] != "0" {
				err = errors.New(e[0]["msg"])
			}
			rep <- reply{data, err}
			data = nil
		default:
			data = append(data, e...)
		}
	}
	close(rep)
	reason := "connection closed"
	if errors.Is(s.Err(), net.ErrClosed) {
		reason = "disconnected"
	}
	c.mu.Lock()
	was, cb := c.conn == conn, c.cb
	if was {
		c.conn, c.id = nil, 0
	}
	c.mu.Unlock()
	conn.Close()
	if was {
		ev <- func() { cb.OnDisconnected(reason) }
	}
	ev <- nil
}

func (c *TSClient) event(name string, e kv) {
	id, _ := strconv.ParseInt(e["clid"], 10, 64)
	c.mu.Lock()
	cb, x := c.cb, c.clientOf(e)
	switch name {
	case "notifycliententerview", "notifyclientupdated":
		c.clients[id] = c.clientOf(e)
	case "notifyclientleftview":
		delete(c.clients, id)
	case "notifyclientmoved":
		if p := c.clients[id]; p != nil {
			p.ChannelID = e["cid"]
		}
	case "notifychanneldeleted":
		delete(c.chans, e["cid"])
	case "notifychannelcreated", "notifychanneledited", "notifychannelmoved":
		c.chans[e["cid"]] = channelOf(e)
	}
	c.mu.Unlock()
	switch name {
	case "notifycliententerview":
		cb.OnClientEnter(x)
	case "notifyclientleftview":
		cb.OnClientLeave(id, "0")
	case "notifyclientmoved":
		cb.OnClientMoved(id, e["cid"])
	case "notifykicked":
		cb.OnKicked(e["reasonmsg"])
	case "notifytextmessage":
		mode, _ := strconv.ParseInt(e["targetmode"], 10, 64)
		cb.OnTextMessage(&TextMsg{e["invokername"], e["invokeruid"], e["msg"], mode, e["target"]})
	case "notifyclientpoke":
		from, _ := strconv.ParseInt(e["invokerid"], 10, 64)
		cb.OnPoked(&PokeEvent{from, e["invokername"], e["invokeruid"], e["msg"]})
	}
}

func (c *TSClient) query(name string, args kv) ([]kv, error) {
	c.cmd.Lock()
	defer c.cmd.Unlock()
	c.mu.Lock()
	conn, rep := c.conn, c.rep
	c.mu.Unlock()
	if conn == nil {
		return nil, errors.New("not connected")
	}
	if _, err := io.WriteString(conn, wire.Format(name, args)+"\n"); err != nil {
		return nil, err
	}
	r, ok := <-rep
	if !ok {
		return nil, errors.New("not connected")
	}
	return r.data, r.err
}

func (c *TSClient) do(name string, args kv) string {
	if _, err := c.query(name, args); err != nil {
		return err.Error()
	}
	return ""
}

func (c *TSClient) one(name string, args kv) string {
	r, err := c.query(name, args)
	return js(append(r, kv{})[0], err)
}

func (c *TSClient) list(name string, args kv) string {
	r, err := c.query(name, args)
	return js(append([]kv{}, r...), err)
}

// edit sends a command with args and the properties of the JSON object s.
func (c *TSClient) edit(name, s string, args kv) string {
	var m map[string]any
	if err := json.Unmarshal([]byte(s), &m); err != nil {
		return js(nil, err)
	}
	for k, v := range m {
		args[k] = fmt.Sprint(v)
	}
	return c.one(name, args)
}

func js(v any, err error) string {
	if err != nil {
		v = kv{"error": err.Error()}
	}
	b, _ := json.Marshal(v)
	return string(b)
}

func (c *TSClient) Disconnect() {
	c.mu.Lock()
	conn := c.conn
	c.id = 0
	c.mu.Unlock()
	if conn != nil {
		conn.Close()
	}
}

func (c *TSClient) IsConnected() bool { return c.GetClientID() != 0 }

func (c *TSClient) GetClientID() int64 {
	c.mu.Lock()
	defer c.mu.Unlock()
	return c.id
}

func (c *TSClient) GetChannelID() string {
	c.mu.Lock()
	defer c.mu.Unlock()
	if x := c.clients[c.id]; x != nil {
		return x.ChannelID
	}
	return ""
}

func (c *TSClient) GetInitialSyncJSON() string {
	c.mu.Lock()
	defer c.mu.Unlock()
	return c.sync
}

func (c *TSClient) GetServerInfoJSON() string { return c.one("serverinfo", nil) }

func (c *TSClient) GetClientsJSON() string {
	c.mu.Lock()
	defer c.mu.Unlock()
	return js(append([]*Client{}, slices.Collect(maps.Values(c.clients))...), nil)
}

func (c *TSClient) GetChannelsJSON() string {
	c.mu.Lock()
	defer c.mu.Unlock()
	return js(append([]*Channel{}, slices.Collect(maps.Values(c.chans))...), nil)
}

func (c *TSClient) SendTextMessage(targetMode int64, target, message string) string {
	return c.do("sendtextmessage", kv{"targetmode": fmt.Sprint(targetMode), "target": target, "msg": message})
}

func (c *TSClient) SendChannelMessage(channelID, message string) string {
	if channelID == "" {
		channelID = c.GetChannelID()
	}
	return c.SendTextMessage(2, channelID, message)
}

func (c *TSClient) Poke(clientID, message string) string {
	return c.do("clientpoke", kv{"clid": clientID, "msg": message})
}

func (c *TSClient) UpdateSelfJSON(s string) string { return c.edit("clientupdate", s, kv{}) }

func (c *TSClient) CreateChannelJSON(name, s string) string {
	return c.edit("channelcreate", s, kv{"channel_name": name})
}

func (c *TSClient) EditChannelJSON(channelID, s string) string {
	return c.edit("channeledit", s, kv{"cid": channelID})
}

func (c *TSClient) DeleteChannel(channelID string, force bool) string {
	return c.do("channeldelete", kv{"cid": channelID, "force": fmt.Sprint(force)})
}

func (c *TSClient) FindChannelsJSON(pattern string) string {
	return c.list("channelfind", kv{"pattern": pattern})
}

func (c *TSClient) MoveChannel(channelID, parentID, order string) string {
	return c.do("channelmove", kv{"cid": channelID, "cpid": parentID, "channel_order": order})
}

func (c *TSClient) GetChannelDetailInfoJSON(channelID string) string {
	return c.one("channelinfo", kv{"cid": channelID})
}

func (c *TSClient) GetChannelsDetailedJSON() string { return c.list("channellist", nil) }

// ListChannelsSortedJSON puts each parent before its subchannels, and siblings in the order that
// their channel_order (the ID of the sibling above) links them.
func (c *TSClient) ListChannelsSortedJSON() string {
	r, err := c.query("channellist", nil)
	out := []*Channel{}
	var walk func(string)
	walk = func(parent string) {
		for prev, i := "0", 0; i < len(r); i++ {
			if e := r[i]; e["cpid"] == parent && e["channel_order"] == prev {
				out = append(out, channelOf(e))
				walk(e["cid"])
				prev, i = e["cid"], -1
			}
		}
	}
	walk("0")
	return js(out, err)
}

func (c *TSClient) MoveClient(clientID int64, channelID, channelPassword string) string {
	return c.do("clientmove", kv{"clid": fmt.Sprint(clientID), "cid": channelID, "cpw": channelPassword})
}

func (c *TSClient) MoveToChannel(channelID, channelPassword string) string {
	return c.MoveClient(c.GetClientID(), channelID, channelPassword)
}

func (c *TSClient) KickClient(clientID, reasonID int64, reason string) string {
	return c.do("clientkick", kv{"clid": fmt.Sprint(clientID), "reasonid": fmt.Sprint(reasonID), "reasonmsg": reason})
}

func (c *TSClient) AddBan(ip, name, uid string, seconds int64, reason string) string {
	return c.do("banadd", kv{"ip": ip, "name": name, "uid": uid, "time": fmt.Sprint(seconds), "banreason": reason})
}

func (c *TSClient) ListBansJSON() string          { return c.list("banlist", nil) }
func (c *TSClient) DeleteBan(banID string) string { return c.do("bandel", kv{"banid": banID}) }
func (c *TSClient) DeleteAllBans() string         { return c.do("bandelall", nil) }

func (c *TSClient) AddComplaint(targetDBID, message string) string {
	return c.do("complainadd", kv{"tcldbid": targetDBID, "message": message})
}

func (c *TSClient) ListComplaintsJSON(targetDBID string) string {
	return c.list("complainlist", kv{"tcldbid": targetDBID})
}

func (c *TSClient) DeleteComplaint(targetDBID, fromDBID string) string {
	return c.do("complaindel", kv{"tcldbid": targetDBID, "fcldbid": fromDBID})
}

func (c *TSClient) ListTokensJSON() string       { return c.list("tokenlist", nil) }
func (c *TSClient) UseToken(token string) string { return c.do("tokenuse", kv{"token": token}) }

func (c *TSClient) GetClientDetailInfoJSON(clientID int64) string {
	return c.one("clientinfo", kv{"clid": fmt.Sprint(clientID)})
}

func (c *TSClient) FindClientByNameJSON(pattern string) string {
	return c.list("clientfind", kv{"pattern": pattern})
}

func (c *TSClient) FindClientByDBIDJSON(dbID string) string {
	return c.list("clientdbfind", kv{"cldbid": dbID})
}

func (c *TSClient) ListDBClientsJSON(start, count int64) string {
	return c.list("clientdblist", kv{"start": fmt.Sprint(start), "duration": fmt.Sprint(count)})
}
