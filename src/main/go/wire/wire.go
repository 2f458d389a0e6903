// Package wire is the line codec and key check that the client and the stand-in server share.
package wire

import (
	"crypto/sha1"
	"math/bits"
	"strconv"
	"strings"
)

var (
	esc   = strings.NewReplacer(`\`, `\\`, `/`, `\/`, " ", `\s`, "|", `\p`, "\n", `\n`, "\r", `\r`, "\t", `\t`)
	unesc = strings.NewReplacer(`\\`, `\`, `\/`, `/`, `\s`, " ", `\p`, "|", `\n`, "\n", `\r`, "\r", `\t`, "\t")
)

// Format makes a line of a command name ("" for none) and entries of properties.
func Format(name string, entries ...map[string]string) string {
	var es []string
	for _, e := range entries {
		var kv []string
		for k, v := range e {
			kv = append(kv, k+"="+esc.Replace(v))
		}
		es = append(es, strings.Join(kv, " "))
	}
	return strings.TrimSpace(name + " " + strings.Join(es, "|"))
}

// Parse splits a line into its name ("" for none) and entries.
func Parse(line string) (name string, entries []map[string]string) {
	for i, e := range strings.Split(strings.TrimSpace(line), "|") {
		m := map[string]string{}
		for j, f := range strings.Fields(e) {
			k, v, ok := strings.Cut(f, "=")
			if !ok && i == 0 && j == 0 {
				name = k
			} else {
				m[k] = unesc.Replace(v)
			}
		}
		entries = append(entries, m)
	}
	return
}

// Level counts the leading zero bits of SHA-1 of a public key and an offset.
func Level(pub string, offset int64) int {
	h := sha1.Sum([]byte(pub + strconv.FormatInt(offset, 10)))
	n := 0
	for _, b := range h {
		n += bits.LeadingZeros8(b)
		if b != 0 {
			break
		}
	}
	return n
}
