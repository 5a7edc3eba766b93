#!/bin/sh
set -e
mvn -q package
mvn -q dependency:copy -Dartifact=com.github.azbh111:spigot-1.8.8:R -DoutputDirectory=server
mkdir -p server/plugins
cp target/SiHelper.jar server/plugins/
cd server
exec java -cp spigot-1.8.8-R.jar org.bukkit.craftbukkit.Main "$@"
