// Package teamspeak is the client library behind the Java API in src/main/java/teamspeak.
package teamspeak

import (
	"crypto/ecdsa"
	"crypto/elliptic"
	"crypto/rand"
	"crypto/x509"
	"encoding/base64"
	"strconv"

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

type TSClient struct{}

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
