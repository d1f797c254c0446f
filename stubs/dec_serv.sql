-- Stand-in for the Oracle database of the agent: the package dec_serv, whose function
-- get_declaratie hands each agent its next declaration, written for PostgreSQL.
create schema if not exists dec_serv;

do $$
begin
  if to_regclass('dec_serv.declaratii') is null then
    create table dec_serv.declaratii (
      id serial primary key,
      agent int not null,
      rez varchar(200),
      tip_dec varchar(20),
      an int,
      luna int,
      tip_per varchar(5),
      preluata boolean not null default false
    );
    -- declaratii de exemplu pentru agentii 1 si 2
    insert into dec_serv.declaratii (agent, rez, tip_dec, an, luna, tip_per) values
      (1, 'declaratie 1', 'D100', 2026, 1, 'L'),
      (1, 'declaratie 2', 'D300', 2026, 3, 'T'),
      (2, 'declaratie 3', 'D394', 2026, 2, 'L');
  end if;
end
$$;

-- err intra cu numarul agentului si iese cu codul: 0 declaratie gasita, 1 nicio declaratie ramasa
create or replace function dec_serv.get_declaratie(out rez varchar, inout err int, out tip_dec varchar,
    out an int, out luna int, out tip_per varchar) as $$
declare
  d dec_serv.declaratii%rowtype;
begin
  select * into d from dec_serv.declaratii
    where agent = err and not preluata order by id limit 1 for update skip locked;
  if not found then
    err := 1;
    return;
  end if;
  update dec_serv.declaratii set preluata = true where id = d.id;
  rez := d.rez;
  err := 0;
  tip_dec := d.tip_dec;
  an := d.an;
  luna := d.luna;
  tip_per := d.tip_per;
end
$$ language plpgsql;
