// Package teamspeak is the client library behind the Java API in src/main/java/teamspeak.
package teamspeak

import (
	"bufio"
	"cmp"
	"crypto/ecdsa"
	"crypto/elliptic"
	"crypto/rand"
	"crypto/x509"
	"encoding/base64"
	"encoding/binary"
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
	"time"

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
	OnClientMoved(int64, string)
	OnClientEnter(*Client)
	OnClientLeave(int64, string)
	OnMixedVoicePCM([]byte)
	OnVoiceData(int64, []byte, int64, int64, bool)
	OnTextMessage(*TextMsg)
	OnPoked(*PokeEvent)
	OnKicked(string)
	OnClientSpeaking(int64, bool)
	OnConnected()
	OnDisconnected(string)
}

type kv = map[string]string

type reply struct {
	data []kv
	err  error
}

type TSClient struct {
	mu, cmd    sync.Mutex
	conn       net.Conn
	rep        chan reply
	cb         EventCallback
	id         int64
	host, sync string
	chans      map[string]*Channel
	clients    map[int64]*Client
	stop       chan bool
	spk        map[int64]*speaker
}

type speaker struct {
	buf            []byte
	muted, talking bool
	last           time.Time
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
	return fmt.Sprint(off, "V", base64.StdEncoding.EncodeToString(priv))
}

func num(s string) int64 {
	n, _ := strconv.ParseInt(s, 10, 64)
	return n
}

func (c *TSClient) Connect(address, nickname, serverPassword, defaultChannel, channelPassword string, cb EventCallback) string {
	return c.ConnectWithIdentity(address, nickname, serverPassword, defaultChannel, channelPassword, GenerateIdentity(8), cb)
}

func (c *TSClient) ConnectWithIdentity(address, nickname, serverPassword, defaultChannel, channelPassword, identity string, cb EventCallback) string {
	off, key, _ := strings.Cut(identity, "V")
	der, _ := base64.StdEncoding.DecodeString(key)
	k, err := x509.ParseECPrivateKey(der)
	if err != nil {
		return err.Error()
	}
	pub, _ := x509.MarshalPKIXPublicKey(&k.PublicKey)
	conn, err := net.Dial("tcp", address)
	if err != nil {
		return err.Error()
	}
	ev := make(chan func(), 4096)
	c.mu.Lock()
	c.host, _, _ = net.SplitHostPort(address)
	c.conn, c.rep, c.cb, c.chans, c.clients = conn, make(chan reply), cb, map[string]*Channel{}, map[int64]*Client{}
	go c.read(conn, c.rep, ev, cb)
	c.mu.Unlock()
	r, err := c.query("clientinit", kv{"client_nickname": nickname, "client_server_password": serverPassword, "client_default_channel": defaultChannel,
		"client_default_channel_password": channelPassword, "client_key": base64.StdEncoding.EncodeToString(pub), "client_key_offset": off})
	chans, err2 := c.query("channellist", nil)
	cls, err3 := c.query("clientlist", nil)
	c.mu.Lock()
	defer c.mu.Unlock()
	if err = cmp.Or(err, err2, err3); err != nil {
		c.conn, c.id = nil, 0
		conn.Close()
		return err.Error()
	}
	c.id = num(r[0]["aclid"])
	for _, e := range chans {
		c.chans[e["cid"]] = channelOf(e)
	}
	for _, e := range cls {
		x := c.clientOf(e)
		c.clients[x.ID] = c.clientOf(e)
		ev <- func() { cb.OnClientEnter(x) }
	}
	c.sync = js(map[string]any{"server": r[0], "channels": values(c.chans), "clients": values(c.clients)}, nil)
	ev <- cb.OnConnected
	return ""
}

func channelOf(e kv) *Channel {
	return &Channel{e["cid"], e["channel_name"], e["cpid"], e["channel_description"]}
}

func (c *TSClient) clientOf(e kv) *Client {
	return &Client{num(e["clid"]), e["client_nickname"], e["client_unique_identifier"], e["cid"], num(e["clid"]) == c.id}
}

func (c *TSClient) read(conn net.Conn, rep chan reply, ev chan func(), cb EventCallback) {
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
			ev <- func() { c.event(name, e[0], ev, cb) }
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
	c.mu.Lock()
	was := c.conn == conn
	if was {
		c.conn, c.id = nil, 0
	}
	c.mu.Unlock()
	conn.Close()
	if was {
		ev <- func() { cb.OnDisconnected("connection closed") }
	}
	ev <- nil
}

func (c *TSClient) event(name string, e kv, ev chan func(), cb EventCallback) {
	id, rate := num(e["clid"]), num(e["rate"])
	pcm, _ := base64.StdEncoding.DecodeString(e["data"])
	var s *speaker
	c.mu.Lock()
	x := c.clientOf(e)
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
	case "notifyvoice":
		s = c.speaker(id)
		for i := int64(0); c.stop != nil && !s.muted && rate > 0 && i < int64(len(pcm)/2)*48000/rate; i++ {
			j := i * rate / 48000 * 2
			s.buf = append(s.buf, pcm[j], pcm[j+1], pcm[j], pcm[j+1])
		}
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
		cb.OnTextMessage(&TextMsg{e["invokername"], e["invokeruid"], e["msg"], num(e["targetmode"]), e["target"]})
	case "notifyclientpoke":
		cb.OnPoked(&PokeEvent{num(e["invokerid"]), e["invokername"], e["invokeruid"], e["msg"]})
	case "notifyvoice":
		s.last = time.Now()
		if !s.talking {
			s.talking = true
			cb.OnClientSpeaking(id, true)
			c.silent(ev, cb, id, s)
		}
		cb.OnVoiceData(id, pcm, rate, 1, false)
	}
}

// silent runs on the event goroutine: a speaker stops speaking after 300 ms without voice.
func (c *TSClient) silent(ev chan func(), cb EventCallback, id int64, s *speaker) {
	if d := 300*time.Millisecond - time.Since(s.last); d > 0 {
		time.AfterFunc(d, func() { ev <- func() { c.silent(ev, cb, id, s) } })
	} else {
		s.talking = false
		cb.OnClientSpeaking(id, false)
	}
}

func (c *TSClient) speaker(id int64) *speaker {
	if c.spk == nil {
		c.spk = map[int64]*speaker{}
	}
	if c.spk[id] == nil {
		c.spk[id] = &speaker{}
	}
	return c.spk[id]
}

func (c *TSClient) query(name string, args kv) ([]kv, error) {
	c.cmd.Lock()
	defer c.cmd.Unlock()
	c.mu.Lock()
	conn, rep := c.conn, c.rep
	c.mu.Unlock()
	var r reply
	ok := conn != nil
	if ok {
		io.WriteString(conn, wire.Format(name, args)+"\n")
		r, ok = <-rep
	}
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
	defer c.mu.Unlock()
	if c.conn != nil {
		c.id = 0
		c.conn.Close()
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

func values[K comparable, V any](m map[K]V) []V {
	return append([]V{}, slices.Collect(maps.Values(m))...)
}

func (c *TSClient) GetClientsJSON() string {
	c.mu.Lock()
	defer c.mu.Unlock()
	return js(values(c.clients), nil)
}

func (c *TSClient) GetChannelsJSON() string {
	c.mu.Lock()
	defer c.mu.Unlock()
	return js(values(c.chans), nil)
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

// ListChannelsSortedJSON puts parents before subchannels, siblings as channel_order links them.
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

func (c *TSClient) ListFilesJSON(channelID, path string) string {
	return c.list("ftgetfilelist", kv{"cid": channelID, "path": path})
}

func (c *TSClient) FileTransferInitUploadJSON(channelID, path string, size int64, overwrite bool) string {
	return c.one("ftinitupload", kv{"cid": channelID, "name": path, "size": fmt.Sprint(size), "overwrite": fmt.Sprint(overwrite)})
}

func (c *TSClient) FileTransferInitDownloadJSON(channelID, path string) string {
	return c.one("ftinitdownload", kv{"cid": channelID, "name": path})
}

func (c *TSClient) DeleteFile(channelID, path string) string {
	return c.do("ftdeletefile", kv{"cid": channelID, "name": path})
}

func (c *TSClient) DownloadFileBytesJSON(channelID, path string) string {
	r, err := c.query("ftinitdownload", kv{"cid": channelID, "name": path})
	var data []byte
	if err == nil {
		var t net.Conn
		if t, err = net.Dial("tcp", net.JoinHostPort(c.host, r[0]["port"])); err == nil {
			io.WriteString(t, r[0]["ftkey"])
			data, err = io.ReadAll(t)
			t.Close()
		}
	}
	return js(map[string]any{"name": path, "size": len(data), "data": data}, err)
}

func (c *TSClient) SendVoice(pcm []byte, sampleRate int64) string {
	return c.do("sendvoice", kv{"data": base64.StdEncoding.EncodeToString(pcm), "rate": fmt.Sprint(sampleRate)})
}

func (c *TSClient) StartReceiveAudio() {
	c.mu.Lock()
	defer c.mu.Unlock()
	if c.stop == nil {
		c.stop = make(chan bool)
		go c.mix(c.stop)
	}
}

func (c *TSClient) StopReceiveAudio() {
	c.mu.Lock()
	c.stop = nil
	c.mu.Unlock()
	c.ClearRemoteAudioClients()
}

func (c *TSClient) mix(stop chan bool) {
	for range time.Tick(20 * time.Millisecond) {
		sum, heard := make([]int, 1920), false
		c.mu.Lock()
		if c.stop != stop {
			c.mu.Unlock()
			return
		}
		for _, s := range c.spk {
			n := min(len(s.buf), 3840)
			for i := 0; i < n; i += 2 {
				sum[i/2] += int(int16(binary.LittleEndian.Uint16(s.buf[i:])))
			}
			s.buf, heard = s.buf[n:], heard || n > 0
		}
		cb := c.cb
		c.mu.Unlock()
		if heard {
			out := make([]byte, 3840)
			for i, v := range sum {
				binary.LittleEndian.PutUint16(out[2*i:], uint16(max(-32768, min(32767, v))))
			}
			cb.OnMixedVoicePCM(out)
		}
	}
}

func (c *TSClient) SetRemoteClientMuted(clientID int64, muted bool) {
	c.mu.Lock()
	defer c.mu.Unlock()
	s := c.speaker(clientID)
	s.muted, s.buf = muted, nil
}

func (c *TSClient) RemoveRemoteAudioClient(clientID int64) {
	c.mu.Lock()
	defer c.mu.Unlock()
	c.speaker(clientID).buf = nil
}

func (c *TSClient) ClearRemoteAudioClients() {
	c.mu.Lock()
	defer c.mu.Unlock()
	for _, s := range c.spk {
		s.buf = nil
	}
}
