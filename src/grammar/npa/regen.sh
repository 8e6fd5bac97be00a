#!/bin/sh
# Regenerates the NPA catalog token manager (commands/npaParser) from NpaTokens.jj
# with JavaCC 7.0.13 (the jar Maven keeps in ~/.m2; fetch it once with
#   mvn -B -q dependency:get -Dartifact=net.java.dev.javacc:javacc:7.0.13).
# Only NpaParserTokenManager, Token, SimpleCharStream and TokenMgrError are copied;
# the generated NpaParser, ParseException and NpaParserConstants are discarded
# (the generated NpaParserConstants is checked against the existing one; JavaCC adds
# javadoc comments, so comment and blank lines are ignored in the comparison).
set -e
cd "$(dirname "$0")"
JAVACC_JAR="${JAVACC_JAR:-$HOME/.m2/repository/net/java/dev/javacc/javacc/7.0.13/javacc-7.0.13.jar}"
OUT=../../main/java/commands/npaParser
TMP=$(mktemp -d)
trap 'rm -rf "$TMP"' EXIT
java -cp "$JAVACC_JAR" javacc -OUTPUT_DIRECTORY="$TMP" NpaTokens.jj
strip() { sed -E '/^[[:space:]]*(\/\*|\*)/d; /^[[:space:]]*$/d' "$1"; }
strip "$TMP/NpaParserConstants.java" > "$TMP/generated.txt"
strip "$OUT/NpaParserConstants.java" > "$TMP/existing.txt"
if ! diff "$TMP/generated.txt" "$TMP/existing.txt" >&2; then
  echo "regen.sh: generated NpaParserConstants differs from $OUT/NpaParserConstants.java; fix NpaTokens.jj" >&2
  exit 1
fi
echo "regen.sh: generated NpaParserConstants matches the existing file (comments aside)"
for f in NpaParserTokenManager Token SimpleCharStream TokenMgrError; do
  cp "$TMP/$f.java" "$OUT/$f.java"
done
