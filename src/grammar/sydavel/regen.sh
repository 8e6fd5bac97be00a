#!/bin/sh
# Regenerates sydavel/parser/SydaVelLexer.java and SydaVelLexerTokenTypes.java
# from SydaVelLexer.g with antlr 2.7.7 (the jar Maven keeps in ~/.m2).
set -e
cd "$(dirname "$0")"
ANTLR_JAR="${ANTLR_JAR:-$HOME/.m2/repository/antlr/antlr/2.7.7/antlr-2.7.7.jar}"
OUT=../../main/java/sydavel/parser
java -cp "$ANTLR_JAR" antlr.Tool -o "$OUT" SydaVelLexer.g
rm -f "$OUT"/*.smap "$OUT"/SydaVelLexerTokenTypes.txt
