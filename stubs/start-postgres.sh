#!/bin/bash
# Stand-in for the Oracle database of the agent: installs PostgreSQL from Debian's packages where
# it is missing, starts it on 127.0.0.1:5432, creates role and database dec (password dec) and
# loads dec_serv.sql. It can run again: what is already there is kept.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v pg_ctlcluster > /dev/null || [ -z "$(pg_lsclusters -h)" ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
read -r versiune cluster port stare rest < <(pg_lsclusters -h | head -1)
if [ "$stare" != online ] && ! pg_isready -q -p 5432; then
  # un server oprit fara curatare lasa fisierele socket-ului, care ar impiedica pornirea
  rm -f /var/run/postgresql/.s.PGSQL.5432 /var/run/postgresql/.s.PGSQL.5432.lock
  pg_ctlcluster "$versiune" "$cluster" start -- -o "-c listen_addresses=127.0.0.1 -c port=5432"
fi
sql() {
  runuser -u postgres -- psql -p 5432 -v ON_ERROR_STOP=1 -qAt "$@"
}
if [ -z "$(sql -c "select 1 from pg_roles where rolname = 'dec'")" ]; then
  sql -c "create role dec login password 'dec'"
fi
if [ -z "$(sql -c "select 1 from pg_database where datname = 'dec'")" ]; then
  sql -c "create database dec owner dec"
fi
PGPASSWORD=dec PGOPTIONS="-c client_min_messages=warning" psql -h 127.0.0.1 -p 5432 -U dec -v ON_ERROR_STOP=1 -q dec < dec_serv.sql
