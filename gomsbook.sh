#!/bin/bash
# GomsBook Editor 빌드 / 테스트 / 실행.
#   ./gomsbook.sh build   모든 모듈을 빌드한다 (mvn package)
#   ./gomsbook.sh test    빌드 후, Xvfb 화면에서 OSGi 안의 JUnit 5 테스트를 돌린다 (실패하면 0 이 아닌 종료 코드)
#   ./gomsbook.sh start   (빌드가 없으면 빌드하고) 라이선스 서버 대역과 함께 프로그램을 지금 화면(DISPLAY)에 띄운다
# 환경 변수: JAVA_HOME (Temurin 25 JDK, 없으면 /usr/lib/jvm 에서 찾는다), GOMSBOOK_DATA (프로그램 작업 폴더),
#            LICENSE_PORT (라이선스 서버 대역 포트, 기본 18080), IMAGEFX_PORT (ImageFX 대역 포트, 기본 18791),
#            TTS_PORT (Google TTS 대역 포트, 기본 18213),
#            TTS_KEY (start: 없으면 TTS 대역이 이 자리에 서비스 계정 키를 만든다)
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
if [ -z "${JAVA_HOME:-}" ] || ! "$JAVA_HOME/bin/java" -version 2>&1 | grep -q '"25'; then
  JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)
fi
export JAVA_HOME
JAVA="$JAVA_HOME/bin/java"
RUNTIME=$HERE/build/runtime/target
LICENSE_PORT=${LICENSE_PORT:-18080}
IMAGEFX_PORT=${IMAGEFX_PORT:-18791}
export LANG=${LANG:-C.UTF-8} # 한글 파일명과 자식 프로세스(EPUBCheck, Ace) 출력이 UTF-8 로 오가게
TTS_PORT=${TTS_PORT:-18213}

build() {
  (cd "$HERE" && mvn -B -q clean package)
}

# config.ini: 번들 폴더들의 모든 OSGi 번들을 osgi.bundles 에 넣는다
gen_config() { # CONFIG_DIR APPLICATION PLUGIN_DIR...
  local conf=$1 app=$2; shift 2
  declare -A start=([org.eclipse.equinox.common]="@2:start" [org.apache.felix.scr]="@2:start"
    [org.eclipse.equinox.event]="@2:start" [org.apache.aries.spifly.dynamic.bundle]="@2:start"
    [org.eclipse.core.runtime]="@start")
  local entries=() jar bsn
  for jar in $(for d in "$@"; do ls "$d"/*.jar; done); do
    bsn=$(unzip -p "$jar" META-INF/MANIFEST.MF | tr -d '\r' | sed -e ':a;N;$!ba;s/\n //g' \
      | grep -i '^Bundle-SymbolicName:' | sed 's/^[^:]*: *//; s/;.*//; s/ *$//' || true)
    [ -z "$bsn" ] || [ "$bsn" = org.eclipse.osgi ] && continue
    entries+=("reference:file:$(readlink -f "$jar")${start[$bsn]:-}")
  done
  mkdir -p "$conf"
  { printf 'osgi.bundles=%s' "$(IFS=,; echo "${entries[*]}")"; echo
    echo "osgi.bundles.defaultStartLevel=4"
    echo "osgi.startLevel=6"
    echo "eclipse.product=epubtest03.product"
    echo "eclipse.application=$app"
    echo "osgi.noShutdown=false"
  } > "$conf/config.ini"
}

launch() { # CONFIG_DIR DATA_DIR [java options...]
  local conf=$1 data=$2; shift 2
  "$JAVA" --enable-native-access=ALL-UNNAMED -Dosgi.framework="file:$(ls "$RUNTIME"/plugins/org.eclipse.osgi-[0-9]*.jar)" \
    -Dgomsbook.license.server="http://127.0.0.1:$LICENSE_PORT" -Dgomsbook.tts.url="http://127.0.0.1:$TTS_PORT/v1/text:synthesize" \
    -Dgomsbook.imagefx.session="http://127.0.0.1:$IMAGEFX_PORT/fx/api/auth/session" -Dgomsbook.imagefx.api="http://127.0.0.1:$IMAGEFX_PORT/v1" "$@" \
    -jar "$(ls "$RUNTIME"/launcher/org.eclipse.equinox.launcher-*.jar)" \
    -configuration "file:$conf" -data "$data" -clean -consoleLog
}

# 대역들: 라이선스 서버, AI(Ollama 11434, Flux 7860, ImageFX), Google TTS(espeak-ng + lame). 스크립트가 끝나면 끈다
start_stubs() {
  "$JAVA" "$HERE/stubs/LicenseServer.java" "$LICENSE_PORT" &
  STUBS="$!"
  "$JAVA" -Djava.awt.headless=true "$HERE/stubs/AiServers.java" 11434 7860 "$IMAGEFX_PORT" &
  STUBS="$STUBS $!"
  "$JAVA" "$HERE/stubs/GoogleTtsServer.java" "$TTS_PORT" "${TTS_KEY:-}" &
  STUBS="$STUBS $!"
  trap 'kill $STUBS 2>/dev/null || true' EXIT
  for port in "$LICENSE_PORT" "$IMAGEFX_PORT" "$TTS_PORT"; do
    for _ in $(seq 1 100); do (echo > "/dev/tcp/127.0.0.1/$port") 2>/dev/null && break; sleep 0.2; done
  done
}

case "${1:-}" in
  build) build ;;
  test)
    shift
    build
    start_stubs
    rm -rf "$RUNTIME/launch-tests"; mkdir -p "$RUNTIME/launch-tests/home"
    # 소리 장치 대역: 테스트의 ALSA 기본 출력은 소리를 버리는 null 장치 (JLayer 재생이 장치 없이 끝까지 돈다)
    echo 'pcm.!default { type null }' > "$RUNTIME/launch-tests/home/.asoundrc"
    gen_config "$RUNTIME/launch-tests/configuration" epubtest03.testrunner "$RUNTIME/plugins" "$RUNTIME/test-plugins"
    HOME="$RUNTIME/launch-tests/home" xvfb-run -a -s "-screen 0 1280x800x24" bash -c "$(declare -f launch); JAVA='$JAVA' RUNTIME='$RUNTIME' LICENSE_PORT=$LICENSE_PORT IMAGEFX_PORT=$IMAGEFX_PORT TTS_PORT=$TTS_PORT \
      launch '$RUNTIME/launch-tests/configuration' '$RUNTIME/launch-tests/workspace' -Duser.home='$RUNTIME/launch-tests/home' $*"
    ;;
  start)
    shift
    [ -d "$RUNTIME/plugins" ] || build
    start_stubs
    gen_config "$RUNTIME/launch/configuration" epubtest03.application "$RUNTIME/plugins"
    data=${GOMSBOOK_DATA:-$HOME/.gomsbook/workspace}
    # 언어 바꾸기는 고른 언어를 환경설정(language)에 적고 워크벤치를 다시 시작한다 (종료 코드 23):
    # 그 언어를 osgi.nl 로 넘겨 다시 띄운다
    while :; do
      nl=$(sed -n 's/^language=//p' "$data/.metadata/.plugins/org.eclipse.core.runtime/.settings/kr.co.galnetra.epub.solution.prefs" 2>/dev/null || true)
      rc=0; launch "$RUNTIME/launch/configuration" "$data" ${nl:+-Dosgi.nl=$nl} "$@" || rc=$?
      [ $rc = 23 ] || exit $rc
    done
    ;;
  *) sed -n '2,8p' "$0"; exit 2 ;;
esac
