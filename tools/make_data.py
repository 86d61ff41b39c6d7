#!/usr/bin/env python3
"""Writes the game's data and placeholder art into src/main/resources.

The tables are written in the layouts their readers take: GameConfig.load (cfg.bin, XOR-encoded),
Assets (event.bin, property.bin, item.bin, fx.bin) and MapScene.load (scene/N.sce). Strings are
GameUtils.readString rows: a length byte (255, then a little-endian short, for longer ones) and
UTF-8; scripts are commands split by ';' and ' '. Art is blank single-colour PNG, sound a one-note
MIDI file. Run from the project's root: python3 tools/make_data.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def u8(n): return struct.pack('>B', n)
def i16(n): return struct.pack('>h', n)
def i32(n): return struct.pack('>i', n)


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def string(s):
    b = s.encode('utf-8')
    if len(b) < 255:
        return u8(len(b)) + b
    return u8(255) + struct.pack('<H', len(b)) + b


def write(path, data):
    path = os.path.join(OUT, path.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def png(path, w, h, rgba):
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    rows = b''.join(b'\0' + bytes(rgba) * w for _ in range(h))
    write(path, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
          + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def midi(path, note):
    track = bytes([0, 0x90, note, 0x60, 0x60, 0x80, note, 0, 0, 0xFF, 0x2F, 0])
    write(path, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)


# ---- cfg.bin: the title menu (name, list opened, value), texts, SMS settings, revive item id ----
MENU = [('新游戏', -1, 1), ('延续游戏', -1, 8), ('读取进度', 1, 2), ('音量设置', 3, 3), ('网络设置', 4, 7),
        ('帐号同步', -1, 4), ('游戏帮助', 2, 9), ('更多游戏', -1, 10), ('退出游戏', -1, 11)]
HELP = ('◆游戏帮助◆|方向键：行走、选择|走向他人：对话|确定键：确认|取消键：打开菜单、返回||'
        '战斗中：|1键：自动攻击|7键：自动逃跑||在村中与人交谈，收集物品，|战胜魔物，提升等级。||'
        '存档：菜单中的SAVE|读档：开始菜单中的读取进度||祝您游戏愉快！')
REVIVE_ITEM = 132


def cfg():
    body = i32(len(MENU)) + b''.join(utf(n) + i32(k) + i32(v) for n, k, v in MENU)
    body += utf(HELP) + utf('http://localhost/more-games')
    body += utf('10660001') + utf('RC3A') + utf('10660002') + utf('RC3B')
    body += u8(0) + u8(1) + utf('1') + utf('100001') + utf('J2ME')
    body += i32(0) + i32(0) + i32(REVIVE_ITEM) + i32(0)
    key = b'RainbowCastle3'
    enc = bytes(b ^ key[i % len(key)] for i, b in enumerate(body))
    write('/cfg.bin', i32(len(enc)) + enc)


# ---- item.bin: id, type, name, description, price, stats, icons ----
# stats: [0] 0, [1] class needed / spell effect, [2] stars / MP cost, then (row, amount) pairs
ITEMS = [
    (1, 0, '药草', '恢复一人40点体力', 10, '0 0 0 3 40', '0'),
    (2, 1, '大药草', '全队恢复30点体力', 30, '0 0 0 3 30', '0'),
    (3, 2, '复活草', '复活一名倒下的同伴', 50, '0 0 0 3 30', '1'),
    (4, 3, '凤凰羽', '复活全部倒下的同伴', 120, '0 0 0 3 20', '1'),
    (5, 0, '魔法水', '恢复一人20点法力', 20, '0 0 0 5 20', '2'),
    (6, 4, '火瓶', '对一个敌人造成30点伤害', 25, '0 0 0 3 -30', '3'),
    (7, 5, '雷瓶', '对全部敌人造成20点伤害', 60, '0 0 0 3 -20', '3'),
    (8, 6, '毒针', '对一个敌人造成10点伤害', 15, '0 0 0 3 -10', '3'),
    (9, 7, '烟幕', '对全部敌人造成5点伤害', 15, '0 0 0 3 -5', '3'),
    (20, 10, '铜剑', '攻击+8', 40, '0 0 11 6 8', '4'),
    (21, 10, '铁剑', '战士专用，攻击+15', 90, '0 1 12 6 15', '4'),
    (22, 12, '皮甲', '防御+6', 40, '0 0 11 8 6', '5'),
    (23, 13, '手套', '防御+2 攻击+2', 30, '0 0 11 8 2 6 2', '6'),
    (24, 14, '护符', '魔防+5', 50, '0 0 11 9 5', '7'),
    (25, 11, '头盔', '防御+3', 30, '0 0 11 8 3', '5'),
    (40, 30, '钥匙', '打开村北的门', 0, '0 0 0', '8'),
    (130, 0, '神药', '恢复一人全部体力', 100, '0 0 0 3 999', '0'),
    (131, 10, '圣剑', '攻击+30', 200, '0 0 13 6 30', '4'),
    (132, 3, '还魂香', '复活全部倒下的同伴，体力法力全满', 0, '0 0 0 3 9999 5 9999', '1'),
    (500, 20, '治疗术', '恢复一人30点体力', 0, '0 7 5 3 30', '9'),
    (501, 21, '群疗术', '全队恢复25点体力', 0, '0 7 12 3 25', '9'),
    (502, 22, '复生术', '复活一名同伴', 0, '0 7 20 3 40', '9'),
    (503, 24, '火球术', '对一个敌人造成火焰伤害', 0, '0 8 6 3 -20', '9'),
    (504, 25, '雷暴术', '对全部敌人造成雷电伤害', 0, '0 8 14 3 -15', '9'),
]
# the spells of GameConfig's learn table that the list above does not name
for n, sid in enumerate([498, 499, 505, 506, 507, 510, 511, 512, 516, 517, 518,
                         520, 521, 523, 524, 525, 526, 527, 528, 531, 533]):
    kind = (20, 24, 21, 25)[n % 4]
    effect = 7 if kind < 24 else 8
    amount = 35 + n if kind < 24 else -(20 + n)
    ITEMS.append((sid, kind, '秘术%d' % sid, '习得的法术', 0, '0 %d %d 3 %d' % (effect, 6 + n % 8, amount), '9'))


def item_row(i):
    iid, kind, name, desc, price, stats, icons = i
    return i16(iid) + u8(kind) + string(name) + string(desc) + i16(price) + string(stats + ';') + string(icons + ';')


# ---- property.bin: "name sprite face locked;19 base stats;skills;drops" ----
# stats: level, exp (next level; for enemies the exp given), max HP, HP, max MP, MP, ATK, MATK,
# DEF, MDEF, SPD, critical %, dodge %, flee %, 4 unused, gold (enemies: the gold given).
# The next level's exp is GameUtils.levelThreshold(level), 12 * level * (level - 28) + 30: positive
# from level 28, and the learn table runs from 37 to 61, so the levels start at 36 (3486 exp) and
# one or two won fights raise one.
def stats(level, exp, hp, mp, atk, matk, df, mdf, spd, crit, dodge, flee, gold):
    return ' '.join(str(v) for v in (level, exp, hp, hp, mp, mp, atk, matk, df, mdf, spd, crit, dodge, flee,
                                      0, 0, 0, 0, gold))


PROPERTIES = [
    (1, '亚瑟 fighter_1 0 0;%s;0 0 0 0 0 0 0 0;' % stats(36, 3486, 120, 20, 18, 5, 10, 5, 10, 10, 5, 60, 0)),
    (2, '莉娜 fighter_2 1 0;%s;500 503 0 0 0 0 0 0;' % stats(36, 3486, 90, 60, 10, 14, 6, 10, 12, 5, 8, 60, 0)),
    (3, '凯 fighter_3 2 0;%s;0 0 0 0 0 0 0 0;' % stats(36, 3486, 300, 120, 40, 30, 25, 20, 14, 10, 10, 60, 0)),
    (4, '菲娜 fighter_1 3 0;%s;500 0 0 0 0 0 0 0;' % stats(36, 3486, 80, 70, 8, 16, 5, 12, 11, 5, 8, 60, 0)),
    (5, '格雷 fighter_2 4 1;%s;0 0 0 0 0 0 0 0;' % stats(40, 5790, 200, 10, 30, 5, 20, 5, 9, 15, 5, 60, 0)),
    (101, '史莱姆 fighter_1 0 0;%s;0 -2 0 503;1 50 6 30;' % stats(30, 1200, 40, 10, 14, 6, 4, 2, 8, 5, 5, 10, 30)),
    (102, '哥布林 fighter_2 0 0;%s;0 0 -1;3 40;' % stats(32, 1800, 60, 0, 18, 0, 6, 2, 11, 10, 5, 30, 40)),
    (103, '蝙蝠 fighter_3 0 0;%s;0;5 100;' % stats(30, 900, 25, 0, 10, 0, 2, 2, 15, 5, 20, 10, 10)),
    (110, '魔王 fighter_4 0 0;%s;0 503 0 504;131 100;' % stats(45, 6000, 400, 200, 40, 25, 15, 15, 13, 10, 5, 0, 500)),
]

# ---- event.bin: event N is script N ----
EVENTS = [
    # 0: a new game
    'aplayer 1;aplayer 2;money 200;item 1 3;item 20 1;equip 1 20;splayer 1;stage 4 0;scene 1 9 12 0;',
    # 1, 2: the village shop buys, then sells
    'shop 0 1 2 3 5 6 20 21 22 23 24;',
    'shop 1;',
    # 3: a normal encounter, flight allowed
    'fight 0 1 1 2 101 102;if result=1;info 战斗胜利;end;',
    # 4: the boss, with opening and closing lines; losing it ends the game
    'fight 1 0 2 1 110 "魔王：你竟敢来此？@受死吧！&魔王：不可能……&";if result=1;trigger 5;end;',
    # 5: the ending
    'black 42 魔王被打倒了 世界恢复了和平;stage 0 2;',
    # 6, 7, 8: the online store, save upload and save download
    'stage 0 3;', 'stage 0 4;', 'stage 0 5;',
]

LEGEND = {'.': (0, 0), '#': (1, 8), 'D': (2, 0), 'T': (3, 8), '~': (0, 0)}

VILLAGE = [
    '####################',
    '#........#D#.......#',
    '#........#.#.......#',
    '#..................#',
    '#..................#',
    '#..........T.......#',
    '#..................#',
    '#...#####..........#',
    '#...#####..........#',
    '#...#####..........#',
    '#..................#',
    '#..................#',
    '#..................#',
    '#.........#........#',
    '#..................#',
    '#..................#',
    '#..................#',
    '#..................#',
    '#..................#',
    '#..................#',
    '#..................#',
    '#..................#',
    '#..................#',
    '####################',
]

VILLAGE_STEPS = [
    ('10 1', 'scene 2 7 13 0;'),
    ('10 2', 'if item40=0;info 门锁着;backward;halt;end;'),
    ('3 5', 'if item40=0;item 40 1;info 得到钥匙;map 3 5 3 0;end;'),
    ('16 5', 'control 0 still;film 1;scenter 2;delay 14;pcenter 16 16 4;flash 4 255 255 255;delay 7;'
             'psound 4.mid -1;csound 50;delay 14;ssound;scenter 0;film 0;control 0 manual;psound 0.mid -1;'),
    ('5 14', 'mask 3;info 好黑;'),
    ('6 14', 'mask 0;'),
    ('16 12', 'image /other/7.png 0 -40;black 28 夜幕降临;image;movie 1;delay 28;movie 0;'),
    ('9 18', 'random 2;if random=0;info 小;end;if random=1;info 大;end;'),
    ('2 20', 'trigger 3;'),
    ('17 20', 'trigger 4;'),
    ('10 20', 'trigger 1;'),
    ('11 20', 'trigger 2;'),
    ('13 12', 'fplayer 2;info 莉娜暂时离队;'),
    ('14 12', 'jplayer 2;info 莉娜回到队伍;'),
    ('13 13', 'aplayer 3;info 凯加入了队伍;'),
    ('14 13', 'dplayer 3;info 凯离开了队伍;'),
    ('13 8', 'state -1 -1;info 全员恢复;'),
    ('14 8', 'magic 1 1 500;info 亚瑟学会了治疗术;'),
    ('15 8', 'levelup 100;'),
    ('16 8', 'save;info 已保存延续存档;'),
    ('17 8', 'load;info 已读取延续存档;'),
    ('12 3', 'register 1;if verified=1;info 注册成功;end;if verified=0;info 注册失败;end;'),
    ('13 3', 'buy 2;if verified=1;info 购买成功;end;if verified=0;info 购买失败;end;'),
    ('2 2', 'sanimation 4*2*3;splayer 2;info 换装;'),
    ('3 2', 'splayer 1;'),
    ('8 11', 'msprite 1 8 4 2;'),
    ('1 12', 'show 2 0;info 男孩不见了;'),
    ('1 13', 'show 2 1;'),
    ('18 2', 'dsprite 3;dserial;map 18 2 1 8;map 17 3 1 8;'),
    ('17 3', 'cserial 6 "1,1/3,1/";sserial 3 6;caction 7 "say,3,换班了。/";saction 3 7;'),
    ('10 10', 'halt;info 不会显示;'),
    ('5 20', 'trigger 6;'),
    ('6 20', 'trigger 7;'),
    ('7 20', 'trigger 8;'),
    ('10 22', 'trigger 5;'),
    ('12 21', 'item 6 1;item 22 1;equip 1 22;equip 1 20 0;'),
]

VILLAGE_ENTER = (
    'psound 0.mid -1;'
    'caction 1 "say,1,欢迎来到村子。/choose,1,要些金币吗?,要|不要/if,choice=0/money,50/info,得到50金币/end/'
    'if,choice=1/say,1,真是谦虚的年轻人。/end/";'
    'csprite 1 村长 8 6 2 0 1 2 4*2*3 3 still 9 0 1 16 24;'
    'caction 2 "say,2,我到处闲逛。/";'
    'csprite 2 男孩 14 10 2 0 1 2 4*2*3 4 auto 9 3 2 16 24;'
    'cserial 3 "1,3/2,2/3,3/0,2/";'
    'caction 4 "say,3,我在巡逻。/";'
    'csprite 3 卫兵 4 16 1 0 1 2 4*2*3 5 serial 3 0 4 16 24;'
    'caction 5 "push,4/";'
    'csprite 4 石头 13 16 2 0 1 1 1*1*1 6 still 9 0 5 16 16;'
)

HOUSE = [
    '###############',
    '#.............#',
    '#.............#',
    '#.............#',
    '#.............#',
    '#.............#',
    '#.............#',
    '#.............#',
    '#.............#',
    '#.............#',
    '#.............#',
    '#.............#',
    '#.............#',
    '#.............#',
    '#######D#######',
]

HOUSE_STEPS = [('7 14', 'scene 1 10 3 2;')]
HOUSE_ENTER = (
    'caction 1 "choose,1,住店吗?10金币,是|否/if,choice=0/if,money>9/money,-10/black,14/state,-1,-1/'
    'info,休息好了/end/end/";'
    'csprite 1 店主 7 3 2 0 1 2 4*2*3 3 still 9 0 1 16 24;'
)


def scene(rows, steps, enter, save=1, nosave='-1 -1'):
    w, h = len(rows[0]), len(rows)
    tiles = bytes(LEGEND[c][0] for r in rows for c in r)
    walk = bytes(LEGEND[c][1] for r in rows for c in r)
    data = string('/other/30.png') + string('%d %d %d;' % (w, h, save)) + string(nosave + ';') + tiles + walk
    data += i32(len(steps)) + b''.join(string('%s;%s' % s) for s in steps)
    return data + string(enter)


# ---- fx.bin: cell sheets, then each battle effect: "kind target;value cells...;" ----
# the last step of an effect draws no cell, so nothing stays drawn once the action is over
FX_SHEETS = ['/other/70.png 32 32;']
EFFECTS = [
    '1 1;0;',
    '1 1;0 0 0 -16 -16 0;0 0 1 -16 -16 0;0;',
    '1 1;1 0 0 -16 -16 0;0;',
    '1 1;1 0 0 -16 -16 0;3;5;',
    '1 1;6 0 1 -16 -16 0;8;8;',
    '0 0;-3 0 0 -16 -16 0;0 0 1 -16 -16 0;0;',
    '0 0;-4 0 0 -16 -16 0;4;0 0 1 -16 -16 0;0;',
    '1 1;7 0 2 -16 -16 0;0 0 3 -16 -16 0;0;',
    '0 0;2 0 2 -16 -16 0;-3 0 3 -16 -16 0;9;9;',
]

IMAGES = [
    # path, width, height, colour
    ('/other/0.png', 160, 120, (40, 60, 120, 255)), ('/other/1.png', 160, 120, (60, 120, 40, 255)),
    ('/other/2.png', 160, 120, (120, 40, 60, 255)), ('/other/3.png', 200, 60, (200, 160, 40, 255)),
    ('/other/4.png', 100, 16, (90, 90, 90, 255)), ('/other/5.png', 120, 40, (170, 200, 230, 255)),
    ('/other/6.png', 120, 40, (120, 160, 90, 255)), ('/other/7.png', 120, 80, (80, 80, 140, 255)),
    ('/other/20.png', 160, 16, (220, 200, 120, 255)), ('/other/21.png', 108, 9, (230, 230, 230, 255)),
    ('/other/22.png', 110, 12, (250, 220, 60, 255)), ('/other/23.png', 34, 18, (30, 30, 30, 160)),
    ('/other/24.png', 32, 16, (255, 255, 0, 255)), ('/other/27.png', 56, 14, (0, 0, 0, 0)),
    ('/other/30.png', 64, 16, (90, 140, 70, 255)), ('/other/40.png', 256, 112, (220, 220, 220, 255)),
    ('/other/41.png', 55, 7, (230, 230, 230, 255)), ('/other/42.png', 72, 11, (230, 230, 230, 255)),
    ('/other/50.png', 200, 44, (160, 120, 90, 255)), ('/other/51.png', 108, 35, (140, 110, 80, 255)),
    ('/other/52.png', 270, 60, (160, 120, 90, 255)), ('/other/60.png', 64, 16, (0, 0, 0, 255)),
    ('/other/70.png', 128, 32, (255, 200, 80, 200)),
    ('/sprite/1.png', 48, 96, (40, 80, 200, 255)), ('/sprite/2.png', 48, 96, (200, 80, 40, 255)),
    ('/sprite/3.png', 48, 96, (160, 60, 160, 255)), ('/sprite/4.png', 48, 96, (60, 160, 160, 255)),
    ('/sprite/5.png', 48, 96, (90, 90, 30, 255)), ('/sprite/6.png', 16, 16, (120, 120, 120, 255)),
    ('/fighter/1.png', 48, 40, (80, 200, 80, 255)), ('/fighter/2.png', 48, 56, (160, 100, 60, 255)),
    ('/fighter/3.png', 40, 32, (90, 60, 120, 255)), ('/fighter/4.png', 80, 80, (120, 20, 20, 255)),
    ('/effect/1.png', 240, 198, (60, 90, 50, 255)), ('/effect/2.png', 240, 198, (50, 30, 60, 255)),
]


def main():
    cfg()
    write('/item.bin', i32(len(ITEMS)) + b''.join(item_row(i) for i in ITEMS))
    write('/property.bin', i32(len(PROPERTIES)) + b''.join(i16(i) + string(r) for i, r in PROPERTIES))
    write('/event.bin', i32(len(EVENTS)) + b''.join(string(e) for e in EVENTS))
    write('/scene/1.sce', scene(VILLAGE, VILLAGE_STEPS, VILLAGE_ENTER))
    write('/scene/2.sce', scene(HOUSE, HOUSE_STEPS, HOUSE_ENTER, 0))
    write('/fx.bin', i32(len(FX_SHEETS)) + b''.join(string(s) for s in FX_SHEETS)
          + i32(len(EFFECTS)) + b''.join(string(e) for e in EFFECTS))
    for path, w, h, colour in IMAGES:
        png(path, w, h, colour)
    for n in range(5):
        midi('/audio/%d.mid' % n, 60 + n * 2)


if __name__ == '__main__':
    main()
