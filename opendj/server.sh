#!/usr/bin/env bash
# Sets up, starts or stops the OpenDJ directory server under target/, with the settings of opendj.properties.
set -e
cd "$(dirname "$0")/.."
dj=target/opendj
prop() { sed -n "s/^$1=//p" src/main/resources/opendj.properties; }
running() { [ -f $dj/logs/server.pid ] && kill -0 "$(cat $dj/logs/server.pid)" 2>/dev/null; }
case "$1" in
start)
	if [ ! -d $dj/config ]; then
		mvn -B -q dependency:copy -Dartifact=org.openidentityplatform.opendj:opendj-server-legacy:4.6.4:zip -DoutputDirectory=target
		unzip -q -o target/opendj-server-legacy-4.6.4.zip -d target
		$dj/setup --cli --no-prompt --acceptLicense -h localhost -p "$(prop port)" -D "$(prop adminuser)" \
			-w "$(prop adminpwd)" -b "$(prop basedn)" -l "$PWD/opendj/base.ldif"
		# a removed user leaves its groups, so a new user of the same login id starts with none
		$dj/bin/dsconfig set-plugin-prop --plugin-name "Referential Integrity" --set enabled:true \
			-h localhost -p 4444 -D "$(prop adminuser)" -w "$(prop adminpwd)" -X -n
		# three failed logins in a row lock the account, which login reports as AccountLockedException
		$dj/bin/dsconfig set-password-policy-prop --policy-name "Default Password Policy" --set lockout-failure-count:3 \
			-h localhost -p 4444 -D "$(prop adminuser)" -w "$(prop adminpwd)" -X -n
	elif ! running; then
		$dj/bin/start-ds
	fi
	;;
stop)
	if running; then $dj/bin/stop-ds; fi
	;;
*)
	echo "usage: $0 start|stop" >&2
	exit 1
	;;
esac
