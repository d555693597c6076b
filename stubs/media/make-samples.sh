#!/usr/bin/env bash
# Makes the sample music folder (stubs/media/samples) that the start serves when no folder is
# named and that the tests use: short tones from sox, encoded and tagged by lame (ID3v2) and flac.
# Beside the folder, for the editor's tests: an MP4 (AAC) file made by ffmpeg, without a track number.
# Two tracks share artist and title, two share a file name, one has a title only, one has a cover.
set -euo pipefail
cd "$(dirname "$0")"
tmp=$(mktemp -d); trap 'rm -rf "$tmp"' EXIT
rm -rf samples; mkdir -p samples/demo
# the cover: a 16x16 PNG of one red
printf '\x89\x50\x4e\x47\x0d\x0a\x1a\x0a\x00\x00\x00\x0d\x49\x48\x44\x52\x00\x00\x00\x10\x00\x00\x00\x10\x08\x02\x00\x00\x00\x90\x91\x68\x36\x00\x00\x00\x16\x49\x44\x41\x54\x78\xda\x63\x38\x60\xa9\x4d\x12\x62\x18\xd5\x30\xaa\x61\xf8\x6a\x00\x00\xd2\x41\x24\x10\xc9\x90\xb4\x44\x00\x00\x00\x00\x49\x45\x4e\x44\xae\x42\x60\x82' > "$tmp/cover.png"
tone() { sox -R -n -r 16000 -c 1 -b 16 "$tmp/$1.wav" synth "$2" sine "$3" vol 0.3; }
mp3() { lame --quiet -m m -b 16 --resample 16 --id3v2-only "$@"; }

tone morning 2 440
sox -R -D "$tmp/morning.wav" -r 8000 -b 8 "$tmp/morning8.wav"
mp3 --tt Morning --ta "The Testers" --tl "First Light" --ty 2001 --tn 1 --ti "$tmp/cover.png" \
    "$tmp/morning.wav" samples/Morning.mp3
flac --silent -8 --no-padding -T TITLE=Morning -T "ARTIST=The Testers" -T "ALBUM=Live Takes" -T DATE=2005 \
    -T TRACKNUMBER=2 -o "samples/Morning (live).flac" "$tmp/morning8.wav"
tone river 2 330
mp3 --tt "Blue River" --ta "Nora Vale" --tl Rivers --ty 1998 --tn 3 "$tmp/river.wav" "samples/Blue River.mp3"
tone demo 4 262
mp3 --tt "Blue River (Demo)" --ta "Nora Vale" --tl Rivers --ty 1997 --tn 4 "$tmp/demo.wav" "samples/demo/Blue River.mp3"
tone sketch 2 523
mp3 --tt Sketch "$tmp/sketch.wav" samples/Sketch.mp3
ffmpeg -loglevel error -y -f lavfi -i sine=frequency=392:duration=1:sample_rate=16000 -ac 1 -c:a aac -b:a 16k \
    -metadata title=Evening -metadata "artist=The Testers" -fflags +bitexact -flags:a +bitexact Evening.m4a
